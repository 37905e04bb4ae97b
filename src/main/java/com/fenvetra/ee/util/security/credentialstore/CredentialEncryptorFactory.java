/*
 * Builds a new CredentialEncryptor on each call from a keystore path and password, passing its I/O
 * and security exceptions up to the caller.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Creates the encryptor that holds the key of a keystore file.
 */
public class CredentialEncryptorFactory {

    public CredentialEncryptor create(String filePath, String password) throws IOException, GeneralSecurityException {
        return new CredentialEncryptor(filePath, password);
    }
}
