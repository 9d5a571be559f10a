/*
 * Starts the agent inside the JVM. It reads the options, then creates and starts the jar load
 * monitor with a client for the backend. It then registers a class file transformer that only
 * reports where each loaded class came from. A shutdown hook stops the monitor and gives it a
 * bounded time to finish.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.client.rework.jars.JarLoadMonitor;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.concurrent.TimeUnit;

/**
 * The start: -javaagent:&lt;agent jar&gt;=apiUrl=http://127.0.0.1:PORT[,name=value...]
 */
public final class Agent {

    private static final long STOP_DEADLINE_SECONDS = 5;

    private Agent() {
    }

    public static void premain(String args, Instrumentation inst) {
        // Options must be parsed first, because the client below reads apiUrl from them.
        Options.parse(args);
        final JarLoadMonitor monitor = JarLoadMonitor.getInstance(new Client(Options.apiUrl.getString()));
        monitor.start();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain domain, byte[] classfileBuffer) {
                if (domain != null && domain.getCodeSource() != null && domain.getCodeSource().getLocation() != null) {
                    monitor.notifyClassSourceSeen(domain.getCodeSource().getLocation().toString());
                }
                return null; // no class is changed
            }
        });
        // The monitor gets five seconds, counted from when the hook runs at shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> monitor.stop(Utils.Deadline.in(STOP_DEADLINE_SECONDS, TimeUnit.SECONDS))));
    }
}
