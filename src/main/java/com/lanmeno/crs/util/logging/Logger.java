package com.lanmeno.crs.util.logging;

import com.lanmeno.crs.client.Tweaks;

/**
 * Writes one line per message to stderr, tagged with the class's simple name and the level.
 * Warnings and errors are always written; trace and debug only with Tweaks.FORCE_TRACE_LOGGING.
 */
public final class Logger {

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(Class<?> aClass) {
        return new Logger(aClass.getSimpleName());
    }

    public void trace(String format, Object... args) {
        if (Tweaks.FORCE_TRACE_LOGGING) {
            log("TRACE", format, args);
        }
    }

    public void debug(String format, Object... args) {
        if (Tweaks.FORCE_TRACE_LOGGING) {
            log("DEBUG", format, args);
        }
    }

    public void warning(String format, Object... args) {
        log("WARNING", format, args);
    }

    public void error(String format, Object... args) {
        log("ERROR", format, args);
    }

    private void log(String level, String format, Object... args) {
        // a message without arguments is printed as is, so it may hold '%'
        final String message = args.length == 0 ? format : String.format(format, args);
        System.err.println("[CRS] " + level + " " + name + ": " + message);
    }
}
