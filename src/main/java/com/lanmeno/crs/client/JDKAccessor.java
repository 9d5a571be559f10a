package com.lanmeno.crs.client;

/**
 * What the agent needs to know of the JDK's own zip handling.
 */
public final class JDKAccessor {

    private JDKAccessor() {
    }

    /**
     * A jar's zip data does not hold together: no end record, or a central directory out of range.
     */
    public static class ZipFileInconsistentException extends RuntimeException {
        public ZipFileInconsistentException(String message) {
            super(message);
        }
    }
}
