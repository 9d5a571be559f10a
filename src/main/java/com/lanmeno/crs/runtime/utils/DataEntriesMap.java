package com.lanmeno.crs.runtime.utils;

import java.util.LinkedHashMap;

/**
 * Entry name of a jar -> what is known of that entry.
 */
public class DataEntriesMap<T> extends LinkedHashMap<String, T> {
}
