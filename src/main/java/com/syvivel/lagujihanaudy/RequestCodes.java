/*
 * Hands out increasing integers from one shared atomic counter, so concurrent callers don't
 * receive the same value.
 */
package com.syvivel.lagujihanaudy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes. Each call gives a new one, so PendingIntents that differ only in
 * their extras are not taken for one another.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // The first call returns 1001; past Integer.MAX_VALUE the counter wraps to negative
        // values.
        return lastCode.incrementAndGet();
    }
}
