/*
 * Answers network questions through a ConnectivityManager obtained from a stored application
 * context. isAllowed adds the background-data restriction check on top of isAvailable.
 */
package com.syvivel.lagujihanaudy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers from the device's connectivity state. A service hands it its context with setContext
 * before the first call; without one the network counts as unavailable.
 */
final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        // Only the application context is kept, so the static field does not hold the calling
        // service or activity itself; null clears it.
        appContext = context != null ? context.getApplicationContext() : null;
    }

    /**
     * True when the active network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = getManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the network is available and background data is not restricted for this app
     * (data saver on and the app not exempted).
     */
    static boolean isAllowed() {
        if (!isAvailable()) {
            return false;
        }
        // getRestrictBackgroundStatus exists from API 24, so earlier devices are allowed whenever
        // a network is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager manager = getManager();
            // Only the ENABLED status blocks; the disabled and whitelisted statuses both allow
            // background data.
            return manager != null
                    && manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return true;
    }

    private static ConnectivityManager getManager() {
        // Read once into a local so that a concurrent setContext(null) cannot change it between
        // the null check and the call.
        Context context = appContext;
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
