package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Gets JCA ciphers for the record layer.
 */
final class CipherFactory {

    private CipherFactory() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            throw (NoSuchAlgorithmException)
                new NoSuchAlgorithmException(e.getMessage()).initCause(e);
        }
    }
}
