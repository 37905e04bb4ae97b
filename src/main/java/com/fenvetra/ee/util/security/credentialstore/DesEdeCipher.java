/*
 * Routes credential text to one of two fixed, shared cipher instances: all encryption goes through
 * the CBC one, and decryption is chosen by the text's prefix.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Encrypts credentials with the store's key: new texts are written by the CBC cipher under its prefix;
 * texts without that prefix are of the older random-prefix form and are read by that cipher.
 */
final class DesEdeCipher {
    private static final AbstractCipher cbcCipher = new CbcIvCipher("CBC");
    private static final AbstractCipher randomPrefixCipher = new RandomPrefixCipher("RP");

    private DesEdeCipher() {}

    static String encrypt(String plaintext, SecretKey key) throws GeneralSecurityException {
        return cbcCipher.encrypt(plaintext, key);
    }

    static String decrypt(String ciphertext, SecretKey key) throws GeneralSecurityException {
        // The prefix test is case-sensitive, and a null text fails it, so both cases end at the
        // random-prefix cipher.
        if (ciphertext != null && ciphertext.startsWith(cbcCipher.getPrefix())) {
            return cbcCipher.decrypt(ciphertext, key);
        }
        return randomPrefixCipher.decrypt(ciphertext, key);
    }
}
