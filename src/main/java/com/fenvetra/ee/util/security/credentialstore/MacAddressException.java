/*
 * A CredentialStoreException for a network interface hardware address that cannot be read; it
 * carries only a message.
 */
package com.fenvetra.ee.util.security.credentialstore;

/**
 * Raised when the hardware address of a network interface cannot be read.
 */
public class MacAddressException extends CredentialStoreException {

    public MacAddressException(String message) {
        super(message);
    }
}
