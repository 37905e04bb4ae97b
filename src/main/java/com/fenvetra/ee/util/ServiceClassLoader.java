/*
 * A URL class loader that starts with no entries and gains jars or class folders one at a time
 * through addUrl; lookups go to the parent before these entries.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** Loads a service's classes from the jars and class folders added to it, after its parent. */
public class ServiceClassLoader extends URLClassLoader {
    private final AgentLogger logger;

    public ServiceClassLoader(ClassLoader parent, AgentLogger logger) {
        super(new URL[0], parent);
        this.logger = logger;
    }

    /**
     * Adds a jar or class folder: location is taken as is when absolute, else relative to baseDir; a required
     * location that does not exist is not added.
     */
    public void addUrl(String location, boolean absolute, String baseDir, boolean required) {
        // For example, lib/a.jar with baseDir /opt/svc and absolute false becomes
        // /opt/svc/lib/a.jar; a null baseDir leaves it relative to the working directory.
        File file = absolute || baseDir == null ? new File(location) : new File(baseDir, location);
        // Only a required location is checked; one that is not required is added even when it is
        // missing.
        if (required && !file.exists()) {
            logger.warn("not found, not added to the class path: " + file.getAbsolutePath());
            return;
        }
        try {
            // toURI ends an existing directory with a slash, which URLClassLoader needs in order
            // to treat the entry as a class folder.
            addURL(file.toURI().toURL());
            if (logger.isDebugEnabled()) {
                logger.debug("added to the class path: " + file.getAbsolutePath());
            }
        } catch (MalformedURLException e) {
            logger.warn("bad class path entry: " + file, e);
        }
    }
}
