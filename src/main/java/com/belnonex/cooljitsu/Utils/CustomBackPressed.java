package com.belnonex.cooljitsu.Utils;

/**
 * Listener to access custom back pressed handling
 */
public interface CustomBackPressed {
    /**
     * Method to intercept back press handling for the current fragment
     * @return True if this event is handled there, false to force default
     * back handling
     */
    boolean onBackPressed();
}
