package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.model.TabConfiguration;

/**
 * Implemented by pager fragments built for a tab configuration, so LibraryPageAdapter can tell
 * whether a fragment still fits the tab at its position.
 */
public interface TabConfigEquality {
    /**
     * The page index the fragment was created for.
     */
    int getPosition();

    /**
     * Whether the fragment still shows the given tab configuration.
     */
    boolean matches(TabConfiguration tabConfiguration);
}
