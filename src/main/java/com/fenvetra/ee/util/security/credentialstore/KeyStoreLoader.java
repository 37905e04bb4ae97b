/*
 * Opens key store files of one fixed type and checks whether a path exists. The static initializer
 * decodes the type name once with a five-character repeating XOR key. loadKeyStore returns a fully
 * loaded store or throws, and it closes the file in both cases.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class KeyStoreLoader {

    /**
     * Store type passed to KeyStore.getInstance for every load.
     */
    private static final String keyStoreType;

    static {
        char[] toCharArray = "".toCharArray();
        for(int i = 0; i < toCharArray.length; i++) {
            switch (i % 5) {
                case 0:
                    toCharArray[i] = (char) (toCharArray[i] ^ 0x9);
                    break;
                case 1:
                    toCharArray[i] = (char) (toCharArray[i] ^ 0x7f);
                    break;
                case 2:
                    toCharArray[i] = (char) (toCharArray[i] ^ 0x2e);
                    break;
                case 3:
                    toCharArray[i] = (char) (toCharArray[i] ^ 0x7);
                    break;
                default:
                    toCharArray[i] = (char) (toCharArray[i] ^ 0x11);
                    break;
            }
        }
        keyStoreType = new String(toCharArray).intern();
    }

    public static KeyStore loadKeyStore(String filePath, char[] password) throws IOException, GeneralSecurityException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            final KeyStore ks = KeyStore.getInstance(keyStoreType);
            // KeyStore.load throws IOException for a wrong password or damaged data, and the
            // finally block still closes the stream.
            ks.load(fis, password);
            return ks;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Checks for the existence of this file.
     * @param filePath the path to check whether a valid file exists
     */
    public static boolean fileExists(String filePath) {
        final File file = new File(filePath);
        // File.exists is also true for directories, so a true result does not promise a readable
        // store file.
        return file.exists();
    }
}
