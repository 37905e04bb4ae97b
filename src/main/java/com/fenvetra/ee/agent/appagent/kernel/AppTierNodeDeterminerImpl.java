/*
 * Answers the agent loader's questions about this node and this agent. The application, tier and
 * node names come from a properties file whose path must be set first through
 * setControllerConfigFile. The Java compatibility, boot class path and version answers need no
 * setup: they read this class's own class file, the jar's manifest and AgentContext.
 * executeGenericFunction reaches any other public method by name through reflection.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The determiner that AppTierNodeDeterminer hands on to once the agent's jar is on its class path. The controller
 * config file is read as properties under the keys of the agent's arguments (appName, tierName, nodeName); the
 * answers about the agent come from its jar (manifest, class file version, version).
 */
public class AppTierNodeDeterminerImpl implements IAppTierNodeDeterminer {

    private String controllerConfigFile;

    @Override
    public void setControllerConfigFile(String controllerConfigFile) {
        this.controllerConfigFile = controllerConfigFile;
    }

    @Override
    public String[] getAppTierNode() {
        if (controllerConfigFile == null) {
            return null;
        }
        Properties config = new Properties();
        // The file is read again on every call, so edits show on the next call; a missing or
        // unreadable file gives null rather than an exception.
        try (InputStream in = new FileInputStream(controllerConfigFile)) {
            config.load(in);
        } catch (IOException e) {
            return null;
        }
        // Always three entries, in the order application, tier, node; a key absent from the file
        // leaves null at its position.
        return new String[]{config.getProperty("appName"), config.getProperty("tierName"),
                config.getProperty("nodeName")};
    }

    /** True when the platform's Java version is at least the one the agent's classes are compiled for. */
    @Override
    public boolean isCompatibleWithJavaAgent(String platform) {
        if (platform == null) {
            return false;
        }
        // Handles both version schemes: "1.8.0_292" splits to 1, 8, ... and the second part, 8, is
        // used, while "11.0.2" gives 11. A leading part that is not a number, such as "9-ea", ends
        // in false.
        String[] parts = platform.trim().split("\\.");
        try {
            int version = Integer.parseInt(parts[0]);
            if (version == 1 && parts.length > 1) {
                version = Integer.parseInt(parts[1]);
            }
            // The class file major version minus 44 is the Java release it targets, so major 52
            // needs a platform of 8 or later: "1.8" passes, "1.7" does not. A failure to read the
            // class file also gives false.
            return version >= classFileVersion() - 44;
        } catch (NumberFormatException | IOException e) {
            return false;
        }
    }

    /**
     * Reads this class's class file header in order: the magic int, then the minor version, then
     * the major version, which is returned.
     */
    private static int classFileVersion() throws IOException {
        try (DataInputStream in = new DataInputStream(
                AppTierNodeDeterminerImpl.class.getResourceAsStream("AppTierNodeDeterminerImpl.class"))) {
            in.readInt();
            in.readUnsignedShort();
            return in.readUnsignedShort();
        }
    }

    /** Runs the determiner's own public method of that name that takes as many arguments. */
    @Override
    public Object executeGenericFunction(String fname, Object... fparams) throws UnsupportedOperationException {
        int count = fparams == null ? 0 : fparams.length;
        // The first public method in getMethods order whose name and parameter count match is run,
        // so overloads of equal arity are not told apart. An argument of the wrong type surfaces
        // as UnsupportedOperationException. Varargs methods are skipped, so executeGenericFunction
        // cannot call itself, and Object's methods are skipped too.
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(fname) && m.getParameterTypes().length == count && !m.isVarArgs()
                    && m.getDeclaringClass() != Object.class) {
                try {
                    return m.invoke(this, fparams);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new UnsupportedOperationException(fname, e);
                } catch (InvocationTargetException e) {
                    // Unwraps the invoked method's own exception so the caller sees it as the
                    // cause.
                    throw new UnsupportedOperationException(fname, e.getCause());
                }
            }
        }
        throw new UnsupportedOperationException(fname);
    }

    /** Whether the agent's jar names a boot class path in its manifest. */
    @Override
    public boolean supportsBootstrapClassPath() {
        try {
            // Locates the jar this class was loaded from; run from a classes directory, the
            // location is not a file and the answer is false. Any failure on the way, such as a
            // missing code source, also gives false.
            File jar = new File(AppTierNodeDeterminerImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!jar.isFile()) {
                return false;
            }
            try (JarFile jarFile = new JarFile(jar)) {
                Manifest manifest = jarFile.getManifest();
                return manifest != null && manifest.getMainAttributes().getValue("Boot-Class-Path") != null;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** None: the agent changes classes only as they load. */
    @Override
    public Collection<ModifiedClassDefinition> getModifiedClassDefinitions() {
        return Collections.emptyList();
    }

    /** Whether the agent's version is dotted (e.g. 4.5.1). */
    @Override
    public boolean supportsDottedJavaAgentVersion() {
        // indexOf must be above 0: "4.5.1" gives 1 and true, "45" gives -1 and false, and a
        // leading dot gives 0 and false.
        return AgentContext.getInstance().getVersion().indexOf('.') > 0;
    }
}
