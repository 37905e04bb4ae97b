/*
 * Base for reversible text ciphers: subclasses supply encrypt and decrypt, and this class keeps
 * the prefix that marks their output.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * A text cipher: turns a string into printable ciphertext with a secret key and back.
 * The cipher's name, in braces, is the prefix that marks the texts it writes.
 */
public abstract class AbstractCipher {
    private final String prefix;

    protected AbstractCipher(String cipherName) {
        // Example: cipher name "CBC" gives prefix "{CBC}", which stays fixed for the life of the
        // instance.
        this.prefix = "{" + cipherName + "}";
    }

    public String getPrefix() {
        return prefix;
    }

    public abstract String encrypt(String input, SecretKey key) throws GeneralSecurityException;

    public abstract String decrypt(String input, SecretKey key) throws GeneralSecurityException;
}
