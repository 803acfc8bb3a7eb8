package fi.selbenix.ads.interfaces;

import java.util.Date;

/**
 * Source of the current time.
 */
public interface Clock {
    Date getCurrentDate();
}
