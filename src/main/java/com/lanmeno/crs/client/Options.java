/*
 * Holds the agent's options as static values with defaults. parse overwrites them from the agent
 * argument at startup, and the rest of the agent reads them afterwards.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.util.logging.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * The agent's options, read from the agent argument "name=value,name=value" before the monitor
 * is created.
 */
public final class Options {

    private static final Logger logger = Logger.getLogger(Options.class);

    /**
     * The backend's address, e.g. http://127.0.0.1:PORT; no default.
     */
    public static final Option apiUrl = new Option("apiUrl", null);
    public static final Option notifyJarLoad = new Option("notifyJarLoad", "yes");
    /**
     * The budget for temp copies of nested jars, in KB.
     */
    public static final Option maxJarFileCacheSize = new Option("maxJarFileCacheSize", "102400");

    private static final List<Option> all = Arrays.asList(apiUrl, notifyJarLoad, maxJarFileCacheSize);

    private Options() {
    }

    public static void parse(String agentArgs) {
        if (agentArgs == null) {
            return;
        }
        for (String pair : agentArgs.split(",")) {
            final int eq = pair.indexOf('=');
            final String name = eq < 0 ? pair.trim() : pair.substring(0, eq).trim();
            final Option option = all.stream().filter(o -> o.name.equals(name)).findFirst().orElse(null);
            if (option == null || eq < 0) {
                logger.warning("ignored agent option '%s'", pair);
            } else {
                option.value = pair.substring(eq + 1).trim();
            }
        }
    }

    public static final class Option {
        private final String name;
        /**
         * Volatile, so a value set during parse is seen by other threads.
         */
        private volatile String value;

        private Option(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getString() {
            return value;
        }

        public long getLong() {
            // Throws NumberFormatException when the value is not a whole number.
            return Long.parseLong(value);
        }

        public boolean isYes() {
            return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        }
    }
}
