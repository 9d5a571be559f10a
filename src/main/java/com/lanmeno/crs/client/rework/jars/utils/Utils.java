/*
 * Formats an object as its class name and identity hash in hex, ignoring any toString override;
 * null gives "null".
 */
package com.lanmeno.crs.client.rework.jars.utils;

public final class Utils {

    private Utils() {
    }

    public static String toStringWithIdentityHash(Object object) {
        if (object == null) {
            return "null";
        }
        return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
