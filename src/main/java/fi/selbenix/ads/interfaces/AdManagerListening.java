package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

/**
 * Adding and removing the listeners of an ad manager.
 */
public interface AdManagerListening {
    void addSlotListener(AdManager.SlotListener slotListener);

    void removeSlotListener(AdManager.SlotListener slotListener);

    void addPersistentListener(AdManager.PersistentListener persistentListener);

    void removePersistentListener(AdManager.PersistentListener persistentListener);
}
