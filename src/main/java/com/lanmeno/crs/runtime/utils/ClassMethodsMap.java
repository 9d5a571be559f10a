package com.lanmeno.crs.runtime.utils;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Class name -> its methods with a body, as name plus descriptor.
 */
public class ClassMethodsMap extends LinkedHashMap<String, List<String>> {
}
