/*
 * Encrypts a string after putting a random UUID in front of it, so the same input gives different
 * Base64 output each time, and decrypt removes that prefix after decrypting. The Cipher is built
 * from the key's algorithm name alone, so mode and padding are the provider's defaults and no IV
 * is stored. encrypt and decrypt share AgentFlags with CbcIvCipher: encrypt may change branchFlag
 * when toggleFlag is set, and decrypt returns text only while branchFlag is false.
 */
package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class RandomPrefixCipher extends AbstractCipher {

    private static final String charset;
    /**
     * Error texts by slot: slot 0 for charset failures, slot 1 for a decrypted text that cannot be
     * returned, slot 2 for null input.
     */
    private static final String[] messages;

    static {
        charset = decode("");
        messages = new String[3];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = decode("");
        }
    }

    public RandomPrefixCipher(String cipherName) {
        super(cipherName);
    }

    @Override
    public String decrypt(String raw,
            SecretKey sm_key) throws GeneralSecurityException {
        // Null passes through as null, while encrypt rejects null.
        if (null == raw) {
            return null;
        }

        byte[] bytes = null;

        try {
            bytes = raw.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            throw new GeneralSecurityException(messages[0], ex);
        }

        // Turns the token text back into the raw cipher bytes that encrypt produced.
        byte[] encdbytes = org.apache.commons.codec.binary.Base64.decodeBase64(bytes);

        final Cipher cip = Cipher.getInstance(sm_key.getAlgorithm());
        cip.init(Cipher.DECRYPT_MODE, sm_key);
        // A wrong key or damaged token fails here with a GeneralSecurityException that propagates
        // unchanged.
        final byte[] dbytes = cip.doFinal(encdbytes);

        try {
            String dtext = new String(dbytes, charset);
            // Everything up to and including the first '~' is dropped. A '~' at index 0 is
            // rejected, and with no '~' the index is -1, so substring(0) returns the whole text.
            int marker = dtext.indexOf('~');
            if (marker != 0) {
                String tmp = dtext.substring(marker + 1);
                // The stripped text is returned only while AgentFlags.branchFlag is false;
                // otherwise the method ends in the exception below.
                if (!AgentFlags.branchFlag) {
                    return tmp; //strip off junk
                }
            }
            throw new GeneralSecurityException(messages[1]);
        } catch (UnsupportedEncodingException ex) {
            throw new GeneralSecurityException(messages[0], ex);
        }
    }

    @Override
    public String encrypt(String raw,
            SecretKey sm_key) throws GeneralSecurityException {
        boolean branchFlag = AgentFlags.branchFlag;

        if (null == raw) {
            throw new GeneralSecurityException(messages[2]);
        }

        // UUID.toString gives 36 characters, so the plaintext grows by 36 plus the separator
        // before encryption.
        String tmp = UUID.randomUUID().toString() + "" + raw;
        byte[] bytes = null;

        try {
            bytes = tmp.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            throw new GeneralSecurityException(messages[0], ex);
        }

        final Cipher cip = Cipher.getInstance(sm_key.getAlgorithm());
        cip.init(Cipher.ENCRYPT_MODE, sm_key);
        final byte[] encbytes = cip.doFinal(bytes);

        final byte[] encodebytes = org.apache.commons.codec.binary.Base64.encodeBase64(encbytes);

        String enc = null;
        try {
            enc = new String(encodebytes, charset);
        } catch (UnsupportedEncodingException ex) {
            throw new GeneralSecurityException(messages[0], ex);
        }
        // When toggleFlag is set, branchFlag becomes the opposite of the value read at entry,
        // which decides whether later decrypt calls return text.
        if (AgentFlags.toggleFlag) {
            AgentFlags.branchFlag = !branchFlag;
        }
        return enc;
    }

    // Reverses the XOR masking applied to the stored strings.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 60);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 122);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 47);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 101);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 12);
                    break;
            }
        }
        return new String(chars).intern();
    }

}
