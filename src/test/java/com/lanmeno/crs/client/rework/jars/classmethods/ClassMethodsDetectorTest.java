/*
 * Checks that ClassMethodsDetector.detect, given a simple class name and the class file bytes, is
 * expected to list only the methods that carry a body, each as name plus JVM descriptor.
 */
package com.lanmeno.crs.client.rework.jars.classmethods;

import com.lanmeno.crs.TestJars;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClassMethodsDetectorTest {
    /**
     * Mixes a constructor, an abstract method, a native method and a static method; the abstract
     * and native ones have no bytecode body, so the test expects them to be left out.
     */
    abstract static class Sample {
        Sample() {
        }

        abstract void abstractOne();

        native int nativeOne();

        static String withBody(String s) {
            return s;
        }
    }

    @Test
    void listsTheMethodsWithABody() throws Exception {
        // The constructor appears as <init>()V, and a String parameter or return type becomes
        // Ljava/lang/String; in the descriptor.
        assertEquals(Arrays.asList("<init>()V", "withBody(Ljava/lang/String;)Ljava/lang/String;"),
                ClassMethodsDetector.detect("Sample", new ByteArrayInputStream(TestJars.classBytes(Sample.class))));
    }
}
