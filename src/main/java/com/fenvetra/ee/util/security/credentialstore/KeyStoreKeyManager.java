/*
 * Reads one named secret key from a key store file and also offers static steps for making a new
 * store. createKeyStore builds an empty in-memory store, storeNewKey generates a key and puts it
 * under the entry name the reader uses, and saveKeyStore writes the store to disk. A new key comes
 * from generateAnyKey, which tries algorithmNames in order with the size at the same index in
 * keySizes. It keeps the first key that passes a DesEdeCipher round trip of checkValue. The entry
 * name, store type, check text and algorithm names all come from the decode helpers at class
 * initialization.
 */
package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * This class manages a single keystore key
 */
class KeyStoreKeyManager {
    /**
     * Fixed at construction; null only when no store was loaded.
     */
    private final SecretKey secretKey;

    /**
     * A key is kept only if encrypting and then decrypting this text with it gives the same text
     * back.
     */
    private final static String checkValue;

    private static final String[] messages;

    /**
     * Paired by index with keySizes: entry i is generated with keySizes[i].
     */
    private static final String[] algorithmNames;
    private static final int[] keySizes;

    static {
        checkValue = decodeString(decodeChars(""));
        messages = new String[] {
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        algorithmNames = new String[] {
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        keySizes = new int[] {};
    }


    KeyStoreKeyManager(String filePath, char[] prevPw) throws IOException, GeneralSecurityException {
        // loadKeyStore throws on a missing file or wrong password, so those cases end the
        // constructor with an exception rather than a null key.
        final KeyStore prevKs = KeyStoreLoader.loadKeyStore(filePath, prevPw);
        secretKey = (prevKs == null)
                ? null
                : loadSecretKey(messages[1], prevPw, prevKs);
    }

    private SecretKey loadSecretKey(String ksEntryName, char [] prevPw, KeyStore prevKs) throws GeneralSecurityException {
        if(prevKs == null) return null;
        // One password unlocks both the store and this entry. The entry is read under messages[1],
        // the name storeNewKey writes to, and is cast to a secret-key entry.
        KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry)prevKs.getEntry(ksEntryName,
                new KeyStore.PasswordProtection(prevPw));
        return keyEntry.getSecretKey();
    }

    SecretKey getSecretKey2() {
        return secretKey;
    }
            

    static boolean keyExists(String filePath, char[] password) throws IOException, GeneralSecurityException {
        KeyStoreKeyManager keyStoreKeyManager = new KeyStoreKeyManager(filePath, password);
        // Builds a full manager just to test for a key, so loading errors propagate instead of
        // giving false.
        return keyStoreKeyManager.getSecretKey2() != null;
    }

    private static SecretKey generateKey(String algo, int keySize) {
        final SecureRandom sr = new SecureRandom();
        KeyGenerator kg = null;
        SecretKey secretKey = null;
        try {
            kg = KeyGenerator.getInstance(algo);
            // keySize must be valid for algo; KeyGenerator.init rejects other sizes with an
            // unchecked InvalidParameterException, which the catches below do not cover.
            kg.init(keySize, sr);
            secretKey = kg.generateKey();
            String encrypted = DesEdeCipher.encrypt(checkValue, secretKey);
            String decrypted = DesEdeCipher.decrypt(encrypted, secretKey);
            // A key whose round trip does not return checkValue exactly is dropped, and so is one
            // whose generation or cipher use threw.
            if (!decrypted.equals(checkValue)) {
                //There was a problem
                secretKey = null;
            }
        } catch (NoSuchAlgorithmException e) {
            secretKey = null;
        } catch (GeneralSecurityException e) {
            secretKey = null;
        }
        return secretKey;
    }

    private static SecretKey generateAnyKey() {
        SecretKey secretKey = null;
        // When AgentFlags.loopGuard is set, the loop stops after the first algorithm even if that
        // algorithm produced no key.
        int loopGuard = AgentFlags.loopGuard ? 1 : 0;
        for(int i = 0; i < algorithmNames.length; i += 1) {
            final String algo = algorithmNames[i];
            final int keySize = keySizes[i];
            secretKey = generateKey(algo, keySize);
            // Stops at the first working key, so earlier entries in algorithmNames take priority;
            // if every attempt fails the result is null.
            if (secretKey != null) break;
            if (loopGuard != 0) break;
        }
        return secretKey;
    }



    static KeyStore createKeyStore(char[] password) throws GeneralSecurityException {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(messages[0]);
            // Loading from a null stream is how KeyStore creates an empty store; an IOException
            // here gives null instead of a store.
            keyStore.load(null, password);
        } catch (IOException e) {
            keyStore = null;
        }
        return keyStore;
    }

    static SecretKey storeNewKey(KeyStore keyStore, char[] password) throws KeyStoreException {
        final SecretKey key = generateAnyKey();
        // KeyStore.SecretKeyEntry rejects a null key with a NullPointerException, so a failed
        // generation surfaces here. The entry replaces any existing one of the same name, and its
        // password must match what later readers pass.
        keyStore.setEntry
                (messages[1], new KeyStore.SecretKeyEntry(key),
                        new KeyStore.PasswordProtection(password));
        return key;
    }

    static boolean saveKeyStore(KeyStore keyStore, String filePath, char[] password)
            throws IOException, GeneralSecurityException {
        FileOutputStream fos = null;
        try {
            // Opening the stream replaces any existing file contents before store writes, and the
            // stream is flushed and closed even when store throws.
            fos = new FileOutputStream(filePath);
            keyStore.store(fos, password);
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
        // Returns true on every normal exit; failures arrive as exceptions, never as false.
        return true;
    }


    // Flips the first character of a string shorter than two characters before the XOR pass.
    private static char[] decodeChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length == 1) chars[0] = (char)(chars[0] ^ 14);
        return chars;
    }

    // Reverses the XOR masking applied to the stored strings.
    private static String decodeString(char[] chars) {
        for(int i = 0; i < chars.length; i++) {
            switch(i%5) {
                case 0: chars[i] = (char)(chars[i] ^ 30); break;
                case 1: chars[i] = (char)(chars[i] ^ 23); break;
                case 2: chars[i] = (char)(chars[i] ^ 74); break;
                case 3: chars[i] = (char)(chars[i] ^ 69); break;
                default: chars[i] = (char)(chars[i] ^ 14); break;
            }
        }
        return new String(chars).intern();
    }
}
