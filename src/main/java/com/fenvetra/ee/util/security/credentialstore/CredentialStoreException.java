/*
 * Signals a credential store failure; because it extends GeneralSecurityException, callers can
 * handle it together with other crypto errors, and an optional cause is kept.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;

/**
 * Raised when a credential cannot be encrypted or decrypted, or its key cannot be had.
 */
public class CredentialStoreException extends GeneralSecurityException {

    public CredentialStoreException(String message) {
        super(message);
    }

    public CredentialStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
