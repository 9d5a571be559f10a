/*
 * The notifications that the agent and its helpers send to a jar load monitor, plus cancel and the
 * start and stop from ClientService. Agent feeds notifyClassSourceSeen from its class file
 * transformer.
 */
package com.lanmeno.crs.client.service;

import java.net.URL;
import java.util.jar.JarFile;

/**
 * What the agent reports to a jar load monitor.
 */
public abstract class AbstractJarLoadMonitor implements ClientService {

    public abstract void notifyJarLoad(URL url, JarFile jarFile);

    public abstract void notifyJarLoad(URL url);

    public abstract void notifyClassSourceSeen(String classPathEntry);

    public abstract void notifyClassPathEntrySeen(String classPathEntry);

    public abstract void notifyClassPathEntryByManifestSeen(String classPathEntry);

    public abstract void cancel();
}
