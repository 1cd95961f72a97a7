package com.cyriRo.wongbumen;

/**
 * The state of a playlist manager's last load, expand or save. The managers store its name in
 * their shared preferences.
 */
enum PlaylistStatus {
    /**
     * Stored by name, so a renamed constant no longer matches a value stored before.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
