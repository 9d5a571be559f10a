/*
 * Parses a compiled class from a stream with ASM and returns the name joined to the descriptor of
 * each method that has a body, so abstract and native methods are left out. An IOException while
 * reading yields an empty list and a debug log naming the given class. Closing the stream is left
 * to the caller.
 */
package com.lanmeno.crs.client.rework.jars.classmethods;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.lanmeno.crs.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ClassMethodsDetector {

    private final static Logger logger = Logger.getLogger(ClassMethodsDetector.class);

    public static List<String> detect(final String className, InputStream stream) {
        final ArrayList<String> result = new ArrayList<>();
        try {
            final ClassReader classReader = new ClassReader(stream);
            // No ClassReader option flags (0), so the class is parsed fully, including code and
            // debug info.
            classReader.accept(new ClassVisitor(Opcodes.ASM9, null) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    // only methods with a body (neither native nor abstract) are collected
                    if ((access & Opcodes.ACC_NATIVE) == 0 && (access & Opcodes.ACC_ABSTRACT) == 0) {
                        // Name and descriptor are joined with no separator, e.g. "add(I)V", which
                        // keeps overloads apart.
                        result.add(name + descriptor);
                        return super.visitMethod(access, name, descriptor, signature, exceptions);
                    } else {
                        return super.visitMethod(access, name, descriptor, signature, exceptions);
                    }
                }
            }, 0);
        } catch (IOException e) {
            // Only IOException is handled here; other exceptions thrown while parsing reach the
            // caller.
            logger.debug("Can not detect the methods for class:%s", className);
        }
        return result;
    }
}
