/*
 * Encrypts strings with a cipher built from the key's algorithm plus a fixed mode suffix, letting
 * the provider choose a fresh IV. It packs the result into one text token: the inherited prefix,
 * the decimal length of the Base64 IV, a separator, the Base64 IV and then the Base64 ciphertext.
 * decrypt parses that token back in the same order, checks each field, and turns each parse or
 * index failure into a GeneralSecurityException. The constant strings and messages come from the
 * decode helper when the class is initialized. encrypt also touches the shared AgentFlags: when
 * branchFlag is set on entry it flips toggleFlag, which RandomPrefixCipher.encrypt reads.
 */
package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CbcIvCipher extends AbstractCipher {
    /**
     * Appended to the key's algorithm name to form the Cipher transformation in both directions,
     * so encrypt and decrypt must agree on it or decryption fails.
     */
    private static final String cipherModeSuffix;
    /**
     * Character set used for every conversion between text and bytes, for the plaintext as well as
     * for the Base64 output.
     */
    private static final String charset;

    /**
     * Error texts picked by fixed slot; decrypt joins most of them with the whole input, so
     * exception messages carry the token.
     */
    private static final String[] messages;

    static {
        cipherModeSuffix = decode("");
        charset = decode("");
        messages = new String[13];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = decode("");
        }
    }

    public CbcIvCipher(String cipherName) {
        super(cipherName);
    }

    /**
     * Returns a decrypted String.
     *
     * @param input   The text to decrypt.
     * @param sm_key  The key to use to decrypt.
     * @return decrypted text, or null if input is null.
     * @throws java.security.GeneralSecurityException when input
     *                        is not recognizable encrypted text, or when an
     *                        exception occurs.
     */
    @Override
    public String decrypt(String input, SecretKey sm_key)
            throws GeneralSecurityException {

        String x_encrypted = input;

        // check for null or bad parameters
        if (null == input) {
            return null;
        }

        String prefix = null;
        try {
            // An input shorter than the prefix makes substring throw, which is reported as a
            // GeneralSecurityException instead of a runtime error.
            prefix = input.substring(0, getPrefix().length());
        } catch (RuntimeException ex) {
            throw new GeneralSecurityException(messages[9] + input);
        }
        // A token must start with the prefix and carry at least one more character; anything else
        // falls to the final else and is rejected.
        if (getPrefix().equals(prefix)
                && x_encrypted.length() > getPrefix().length()) {
            // substr holds everything after the prefix: the IV length digits, the separator, the
            // Base64 IV and the Base64 ciphertext.
            String substr = x_encrypted.substring(getPrefix().length()), ivlengthStr = null, encodedString2 = null;
            int non_encrypted = substr.indexOf("");
            // A separator that is missing (-1) or first (0) leaves no length digits, so the token
            // is rejected.
            if (non_encrypted <= 0) {
                throw new GeneralSecurityException(messages[3] + input);
            }
            try {
                ivlengthStr = substr.substring(0, non_encrypted);
                // The part starting one character past the length digits holds the Base64 IV
                // followed directly by the Base64 ciphertext, with nothing between them.
                encodedString2 = substr.substring(non_encrypted + 1);
            } catch (IndexOutOfBoundsException ex) {
                throw new GeneralSecurityException(messages[8] + input);
            }

            int ivlength = 0;
            try {
                // A non-numeric or overflowing length, such as digits beyond Integer.MAX_VALUE,
                // fails here.
                ivlength = Integer.parseInt(ivlengthStr);
            } catch (NumberFormatException ex) {
                throw new GeneralSecurityException(messages[4] + input);
            }
            // Zero and negative lengths are rejected, so the IV slice below is never empty.
            if (ivlength < 1) {
                throw new GeneralSecurityException(messages[5] + input);
            }

            String encodedPreIV = null, encodedIV = null;
            try {
                if (ivlength > 0) {
                    // The length counts Base64 characters, not IV bytes: a 16-byte IV encodes to
                    // 24 characters, so with length 24 the first 24 characters are the IV and the
                    // rest is ciphertext. A length beyond the remaining text throws and is
                    // reported together with the length.
                    encodedPreIV = encodedString2.substring(ivlength);
                    encodedIV = encodedString2.substring(0, ivlength);
                } else {
                    throw new GeneralSecurityException(messages[11] + input + messages[2]
                            + ivlength);
                }
            } catch (IndexOutOfBoundsException ex) {
                throw new GeneralSecurityException(messages[12] + input + messages[2] + ivlength
                        + messages[10], ex);
            }

            try {
                byte[] encodedEnc = encodedPreIV.getBytes(charset);
                byte[] encodedIvBa = encodedIV.getBytes(charset);
                // The two parts are decoded separately because encrypt encoded them separately;
                // the decoded IV must have the length the cipher expects or init throws.
                byte[] enc = org.apache.commons.codec.binary.Base64.decodeBase64(encodedEnc);
                byte[] ivBa = org.apache.commons.codec.binary.Base64.decodeBase64(encodedIvBa);
                IvParameterSpec iv = new IvParameterSpec(ivBa);
                // The transformation is rebuilt from the key, so the key given here must have the
                // same algorithm as the one that made the token.
                Cipher dec = Cipher.getInstance(sm_key.getAlgorithm()
                        + cipherModeSuffix);
                dec.init(Cipher.DECRYPT_MODE, sm_key, iv);
                // Failures from init and doFinal, such as a wrong key or altered ciphertext, are
                // GeneralSecurityExceptions and propagate unwrapped.
                byte[] dbytes = dec.doFinal(enc);
                String x_decrypted = null;
                try {
                    x_decrypted = new String(dbytes, charset);
                } catch (UnsupportedEncodingException ex) {
                    throw new GeneralSecurityException(messages[1], ex);
                }
                return x_decrypted;
            } catch (UnsupportedEncodingException ex) {
                throw new GeneralSecurityException(messages[6] + input + messages[10],
                        ex);
            }
        } else {
            throw new GeneralSecurityException(messages[7] + input);
        }
    }

    /**
     * Return encrypted string.
     */
    @Override
    public String encrypt(String input, SecretKey sm_key)
            throws GeneralSecurityException {
        // branchFlag is read once at entry, so the toggle at the end reacts to its value before
        // encryption, not after.
        boolean branchFlag = AgentFlags.branchFlag;
        if (null == input) {
            // Unlike decrypt, which returns null for null, a null input is an error here.
            throw new GeneralSecurityException(messages[0]);
        }

        byte[] bytes = null;
        try {
            bytes = input.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            throw new GeneralSecurityException(messages[1], ex);
        }

        final Cipher enc = Cipher.getInstance(sm_key.getAlgorithm()
                + cipherModeSuffix);
        // No IV is passed, so the provider makes a fresh random one for modes that need it;
        // getIV() then hands it back so it can travel with the ciphertext.
        enc.init(Cipher.ENCRYPT_MODE, sm_key);
        final byte[] encbytes = enc.doFinal(bytes);
        final byte[] ivbytes = enc.getIV();

        // Encode
        final byte[] encodedbytes = org.apache.commons.codec.binary.Base64.encodeBase64(encbytes);
        final byte[] encodediv = org.apache.commons.codec.binary.Base64.encodeBase64(ivbytes);

        String enc_text = null, encoded_iv = null;
        try {
            enc_text = new String(encodedbytes, charset);
            encoded_iv = new String(encodediv, charset);
        } catch (UnsupportedEncodingException ex) {
            throw new GeneralSecurityException(messages[1], ex);
        }

        // Builds the token decrypt expects: prefix, the Base64 IV length as decimal text, the
        // separator, the Base64 IV, then the Base64 ciphertext. For a 16-byte IV the length field
        // reads 24.
        String encrypted_x = getPrefix() + Integer.toString(encoded_iv.length())
                + "" + encoded_iv + enc_text;
        // Flips the shared AgentFlags.toggleFlag, which RandomPrefixCipher.encrypt checks before
        // changing branchFlag.
        if (branchFlag) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
        return encrypted_x;
    }

    // Reverses the XOR masking applied to the stored strings.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 2);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 93);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 40);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 37);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 84);
                    break;
            }
        }
        return new String(chars).intern();
    }

}
