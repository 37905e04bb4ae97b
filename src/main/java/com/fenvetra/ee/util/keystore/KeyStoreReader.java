/*
 * Finds and loads a keystore file, resolving a relative name against the folder of the
 * configuration file.
 */
package com.fenvetra.ee.util.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Reads the keystore that holds the controller's certificates: a relative file name is taken from the directory of
 * the agent's configuration.
 */
public final class KeyStoreReader {

    private KeyStoreReader() {
    }

    public static KeyStore readKeyStore(String fileName, String password, String configFilePath)
            throws IOException, GeneralSecurityException {
        File file = new File(fileName);
        // Example: "certs/a.jks" with config "/opt/agent/conf/agent.properties" becomes
        // "/opt/agent/conf/certs/a.jks"; without a config path the name stays relative to the
        // working directory.
        if (!file.isAbsolute() && configFilePath != null) {
            File configDir = new File(configFilePath).getAbsoluteFile().getParentFile();
            file = new File(configDir, fileName);
        }
        // A missing path or a directory fails here, and the exception names the path actually
        // tried.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(file);
        try {
            // A null password is passed on as null, which KeyStore.load takes to mean no integrity
            // check; the finally block closes the stream even when loading fails.
            keyStore.load(in, password != null ? password.toCharArray() : null);
        } finally {
            in.close();
        }
        return keyStore;
    }
}
