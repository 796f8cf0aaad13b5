/*
 * Lists the states a playlist goes through while loading, expanding and saving, including the
 * cancelled and failed end of each.
 */
package com.syvivel.lagujihanaudy;

/**
 * Status of the playlist manager. The names are stored in preferences, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
