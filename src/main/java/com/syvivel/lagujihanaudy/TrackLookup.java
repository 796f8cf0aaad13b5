/*
 * Holds the error codes and the listener contract shared by StreamInfoTask and its callbacks; it
 * is never instantiated.
 */
package com.syvivel.lagujihanaudy;

/**
 * Codes and listener of a live stream's status lookup (StreamInfoTask).
 */
final class TrackLookup {
    /**
     * The status page came back but holds no readable status line; asking again will not help.
     */
    static final int BAD_PAGE = -1;
    /**
     * The status page could not be fetched (bad URL, no connection, time-out); worth another try.
     */
    static final int NETWORK_ERROR = -2;
    /**
     * The server answered with an HTTP error status; asking again will not help.
     */
    static final int HTTP_ERROR = -3;

    /**
     * Called on the main thread. A failed lookup calls onBadResponse, then onResult with
     * ShoutcastInfo.empty().
     */
    interface Listener {
        /**
         * Called for every finished lookup that was not cancelled, with real data or with an empty
         * result.
         */
        void onResult(ShoutcastInfo info);

        /**
         * @param url  the stream URL whose status page failed
         * @param code BAD_PAGE, NETWORK_ERROR or HTTP_ERROR
         */
        void onBadResponse(String url, int code);
    }

    private TrackLookup() {
    }
}
