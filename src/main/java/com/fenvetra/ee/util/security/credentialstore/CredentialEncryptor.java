/*
 * Loads one secret key from a key store file when constructed and then encrypts and decrypts
 * strings with it through DesEdeCipher. Each GeneralSecurityException is turned into a
 * CredentialStoreException whose message joins a fixed text with the cause's message. A file or
 * password that yields no key fails the constructor, so an instance always holds a non-null key.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Acts as a simple API for encrypting and decrypting passwords.
 * Hides all of the key management required to get access to a valid key
 */
public class CredentialEncryptor {
    private final String filePath;
    /**
     * Holds the same array the caller passed, not a copy, so later changes to that array show
     * here.
     */
    private final char[] password;

    private SecretKey key;

    private static final String[] messages;

    static {
        messages = new String[3];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = decode("");
        }
    }

    @Deprecated
    public CredentialEncryptor(final String filePath, final char[] password) throws IOException, GeneralSecurityException {
        this.filePath = filePath;
        this.password = password;

        // The store is read through KeyStoreLoader, so a missing file or wrong password surfaces
        // as an IOException before the null check below.
        KeyStoreKeyManager keyMgr = new KeyStoreKeyManager(filePath, password);
        key = keyMgr.getSecretKey2();
        if(key == null) {
            throw new CredentialStoreException(messages[1]);
        }
    }

    CredentialEncryptor(final String filePath, String password) throws IOException, GeneralSecurityException {
        // Converts the String password to a char array and delegates; a null password throws
        // NullPointerException here.
        this(filePath, password.toCharArray());
    }

    public String encrypt(String val) throws CredentialStoreException {
        try {
            return DesEdeCipher.encrypt(val, key);
        } catch (GeneralSecurityException e) {
            // The cause's message is appended to the fixed text, and the cause itself is kept for
            // its stack trace.
            throw new CredentialStoreException(messages[2] + e.getMessage(), e);
        }
    }
    public String decrypt(String encVal) throws CredentialStoreException {
        try {
            return DesEdeCipher.decrypt(encVal, key);
        } catch (GeneralSecurityException e) {
            throw new CredentialStoreException(messages[0] + e.getMessage(), e);
        }
    }

    // Reverses the XOR masking applied to the stored strings.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            switch(i%5) {
                case 0: chars[i] = (char)(chars[i] ^ 3); break;
                case 1: chars[i] = (char)(chars[i] ^ 64); break;
                case 2: chars[i] = (char)(chars[i] ^ 61); break;
                case 3: chars[i] = (char)(chars[i] ^ 71); break;
                default: chars[i] = (char)(chars[i] ^ 115); break;
            }
        }
        return new String(chars).intern();
    }
}
