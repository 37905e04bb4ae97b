package com.fenvetra.ee.util.security.credentialstore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * This class allows strings to be encrypted/decrypted using a "strong" seed (one that remains constant for a given
 * machine based on the MAC address of that machine), or a "weak" seed (one that remains constant across all machines).
 * It makes no guarantee about the level of data safety that is provided. Anyone looking at the code could figure out
 * the seeds given enough time, and emulate the process by which the strings are encrypted.
 */
public final class CredentialEncryptor2 {

    private static final String[] lookupStrings = decryptLookupStrings();

    private CredentialEncryptor2() {}

    private static String[] decryptLookupStrings() {
        String[] a = new String[7];
        a[0] = decode("");
        a[1] = decode("");
        a[2] = decode("");
        a[3] = decode("");
        a[4] = decode("");
        a[5] = decode("");
        a[6] = decode("");
        return a;
    }

    // Reverses the XOR masking applied to the embedded strings.
    private static String decode(String encoded) {
        char[] cA = encoded.toCharArray();
        int length = cA.length;
        for (int j = 0; j < length; ++j) {
            int k = cA[j];
            switch (j % 5) {
            case 0: k ^= 0x48; break;
            case 1: k ^= 0x66; break;
            case 2: k ^= 0x6b; break;
            case 3: k ^= 0x48; break;
            default: k ^= 0x73;
            }
            cA[j] = (char) k;
        }
        String s = new String(cA);
        return s.intern();
    }

    /**
     * Produces ciphertext which can be decrypted.
     *
     * @param plaintext The string to encrypt
     * @param strong    Indicates whether or not the strong or the weak seed should be used for the encryption process
     * @return The ciphertext produced
     * @throws com.fenvetra.ee.util.security.credentialstore.CredentialStoreException
     *          Thrown on errors encountered during encryption
     */

    public static String encrypt(String plaintext, boolean strong) throws CredentialStoreException {
        SecretKey key;
        try {
            key = deriveKey(strong);
        } catch (GeneralSecurityException e) {
            throw new CredentialStoreException(lookupStrings[2] + e.getMessage(), e);
        }

        StringBuilder encryptedStringBuf = new StringBuilder();
        encryptedStringBuf.append(strong ? strongPrefix : legacyPrefix);

        try {
            encryptedStringBuf.append(DesEdeCipher.encrypt(plaintext, key));
        } catch (GeneralSecurityException e) {
            throw new CredentialStoreException(lookupStrings[5] + e.getMessage(), e);
        }

        return encryptedStringBuf.toString();
    }

    /**
     * Given a ciphertext string, produces the plaintext equivalent.
     *
     * @param ciphertext The ciphertext to decrypt
     * @return The plaintext produced
     * @throws com.fenvetra.ee.util.security.credentialstore.CredentialStoreException
     *          Thrown on errors encountered during decryption
     */

    public static String decrypt(String ciphertext) throws CredentialStoreException {
        String prefix;
        try {
            prefix = ciphertext.substring(0, strongPrefix.length());
        } catch (RuntimeException e) {
            throw new CredentialStoreException(lookupStrings[3]);
        }

        boolean strong;
        if (prefix.equals(strongPrefix)) {
            strong = true;
        } else if (prefix.equals(legacyPrefix)) {
            strong = false;
        } else {
            throw new CredentialStoreException(lookupStrings[4]);
        }

        SecretKey key;
        try {
            key = deriveKey(strong);
        } catch (GeneralSecurityException e) {
            throw new CredentialStoreException(lookupStrings[2] + e.getMessage(), e);
        }

        String cipherTextWithoutIndicatorPermute = ciphertext.substring(prefix.length());
        String plaintext;
        try {
            plaintext = DesEdeCipher.decrypt(cipherTextWithoutIndicatorPermute, key);
        } catch (GeneralSecurityException e) {
            throw new CredentialStoreException(lookupStrings[1] + e.getMessage(), e);
        }
        return plaintext;
    }

    private static SecretKey deriveKey(boolean useMac) throws GeneralSecurityException {
        long seed = randomMultiplier;
        if (useMac) {
            long macSeed = deriveMacSeed();
            seed ^= macSeed;
        }
        seed ^= getFixedSeed();

        Random r = new Random(seed);
        byte[] keyBytes = new byte[32];
        r.nextBytes(keyBytes);

        DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
        SecretKeyFactory skf = SecretKeyFactory.getInstance(lookupStrings[0]);

        return skf.generateSecret(keySpec);
    }

    private static long bytesToLong(byte[] bytes) {
        long l = 0;
        for (int i = 0; i < bytes.length; ++i) {
            l <<= 8;
            l += bytes[i] & 0xFF;
        }
        return l;
    }

    private static byte[] getMacAddressBytes() throws MacAddressException {
        byte[] bytes = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            List<NetworkInterface> w = Collections.list(interfaces);

            for (NetworkInterface ni : w) {
                byte[] mac;
                try {
                    Method getHardwareAddress = NetworkInterface.class.getDeclaredMethod(macMethodName);
                    mac = (byte[]) getHardwareAddress.invoke(ni);
                } catch (NoSuchMethodException e) {
                    throw new MacAddressException(lookupStrings[6]);
                } catch (InvocationTargetException e) {
                    throw new MacAddressException(lookupStrings[6]);
                } catch (IllegalAccessException e) {
                    throw new MacAddressException(lookupStrings[6]);
                }
                if (mac != null) {
                    if (bytes == null) {
                        bytes = new byte[macBufferLength];
                    }
                    int end = Math.min(bytes.length, mac.length);
                    for (int i = 0; i < end; ++i) {
                        bytes[i] ^= mac[i];
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces could be read; fall back to no MAC bytes
            bytes = null;
        }

        return bytes;
    }

    private static long deriveMacSeed() throws MacAddressException {
        byte[] macAddressBytes = getMacAddressBytes();
        long macSeed = 0;
        if (macAddressBytes != null) {
            macSeed = bytesToLong(macAddressBytes);
        }
        return macSeed;
    }

    private static long getFixedSeed() {
        return (long) 2147483648L + 440056648;
    }

    private static final long randomMultiplier = 25214903917L;
    private static final long fixedSeed = 2587540296L;
    private static final int macBufferLength = 8;

    private static final String macMethodName = decode("");
    private static final String legacyPrefix = decode("");
    private static final String strongPrefix = decode("");
}
