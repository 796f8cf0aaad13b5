/*
 * Holds a static equality check that accepts null on either side.
 */
package com.syvivel.lagujihanaudy;

final class ValueUtils {
    private ValueUtils() {
    }

    /**
     * Null-safe equality; two nulls are equal. Lists compare element by element through equals.
     */
    static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
