package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;

/**
 * The bulk ciphers that PaddedCipher knows.
 */
interface CipherConstants {

    BulkCipher B_NULL = CipherSuiteConstants.CIPHER_NULL;
    BulkCipher B_DES = CipherSuiteConstants.CIPHER_DES;
    BulkCipher B_3DES = CipherSuiteConstants.CIPHER_3DES;
    BulkCipher B_AES_128 = CipherSuiteConstants.CIPHER_AES_128;
    BulkCipher B_AES_256 = CipherSuiteConstants.CIPHER_AES_256;
    BulkCipher B_AES_128_GCM = new BulkCipher("AES", 16, 12, 16, true);
    BulkCipher B_AES_256_GCM = new BulkCipher("AES", 32, 12, 16, true);
    BulkCipher B_CHACHA20 = new BulkCipher("ChaCha20", 32, 12, 0, true);
    BulkCipher B_CHACHA20_POLY1305 = new BulkCipher("ChaCha20-Poly1305", 32, 12, 0, true);
}
