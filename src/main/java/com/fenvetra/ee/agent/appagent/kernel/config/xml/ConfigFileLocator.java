/*
 * Returns the file the agent should read its XML configuration from. A file in the configuration
 * directory wins; otherwise the copy inside the jar is written out as a file once and reused after
 * that.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Finds the agent's XML file: the one in the agent's configuration directory, or else the copy shipped in the
 * agent's jar, written once to the runtime directory so that it can be read and watched as a file.
 */
public final class ConfigFileLocator {

    public static final String CONFIG_FILE_NAME = "app-agent-config.xml";

    private ConfigFileLocator() {
    }

    public static File locate() throws IOException {
        AgentContext context = AgentContext.getInstance();
        File configured = new File(context.getConfigDirectory(), CONFIG_FILE_NAME);
        if (configured.isFile()) {
            return configured;
        }
        // The copy goes to the runtime directory, or to the configuration directory when there is
        // none.
        File copy = new File(context.getRuntimeDirectory() != null ? context.getRuntimeDirectory() : context.getConfigDirectory(),
                CONFIG_FILE_NAME);
        // A missing or empty copy is written again; a copy with content is kept as it is, so edits
        // made to it survive restarts.
        if (!copy.isFile() || copy.length() == 0) {
            byte[] source = getConfigSource().getBytes(StandardCharsets.UTF_8);
            // If the directories cannot be made, opening the stream fails with an IOException.
            copy.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(copy);
            try {
                out.write(source);
            } finally {
                // Closed in finally, so a failed write does not leave the file handle open.
                out.close();
            }
        }
        return copy;
    }

    /**
     * The agent's XML file as shipped in the agent's jar.
     */
    public static String getConfigSource() throws IOException {
        // A null class loader means the class came from the bootstrap loader, so the system loader
        // is asked instead.
        InputStream in = ConfigFileLocator.class.getClassLoader() != null
                ? ConfigFileLocator.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME)
                : ClassLoader.getSystemResourceAsStream(CONFIG_FILE_NAME);
        if (in == null) {
            throw new IOException("the agent jar holds no " + CONFIG_FILE_NAME);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8; locate encodes it again as UTF-8, so a valid UTF-8 resource is
            // written back byte for byte.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
