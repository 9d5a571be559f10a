/*
 * Checks that Tweaks takes its values from the JVM's system properties and that dump hands each
 * property to the consumer by its full name.
 */
package com.lanmeno.crs.client;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TweaksTest {
    @Test
    void readsAndDumpsPropertiesByTheirFullName() {
        // -Dcom.lanmeno.crs.jarload.sendClassMethods=true is given to the test JVM (pom.xml)
        assertTrue(Tweaks.sendClassMethods);
        // and -Dcom.lanmeno.crs.firstCall.transformationChainLE49=SET
        assertEquals("SET", Tweaks.FIRST_CALL_49_CLASSES_PROCESSING_CHAIN);
        // dump writes through the given consumer, which here collects the lines into a list.
        final List<String> dumped = new ArrayList<>();
        Tweaks.dump(dumped::add);
        assertTrue(dumped.contains("com.lanmeno.crs.jarload.sendClassMethods"), dumped.toString());
    }
}
