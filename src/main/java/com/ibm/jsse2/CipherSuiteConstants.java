package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.CipherSpec;
import com.ibm.jsse2.CipherSuite.MacAlgorithm;

/**
 * The bulk ciphers, key exchanges and MACs of the cipher suites.
 */
interface CipherSuiteConstants {

    // bulk ciphers: algorithm, key size, [IV size,] block length, allowed
    BulkCipher CIPHER_NULL = new BulkCipher("NULL", 0, 0, true);
    BulkCipher CIPHER_RC4_128 = new BulkCipher("RC4", 16, 0, true);
    BulkCipher CIPHER_RC4_40 = new BulkCipher("RC4", 5, 0, true);
    BulkCipher CIPHER_RC2_40 = new BulkCipher("RC2", 5, 8, 8, true);
    BulkCipher CIPHER_DES_40 = new BulkCipher("DES", 5, 8, 8, true);
    BulkCipher CIPHER_DES = new BulkCipher("DES", 8, 8, 8, true);
    BulkCipher CIPHER_3DES = new BulkCipher("DESede", 24, 8, 8, true);
    BulkCipher CIPHER_AES_128 = new BulkCipher("AES", 16, 16, 16, true);
    BulkCipher CIPHER_AES_256 = new BulkCipher("AES", 32, 16, 16, true);

    // key exchanges: name, strong
    MacAlgorithm EXCHANGE_NULL = new MacAlgorithm("NULL", false);
    MacAlgorithm EXCHANGE_RSA = new MacAlgorithm("RSA", true);
    MacAlgorithm EXCHANGE_RSA_EXPORT = new MacAlgorithm("RSA_EXPORT", false);
    MacAlgorithm EXCHANGE_DHE_RSA = new MacAlgorithm("DHE_RSA", true);
    MacAlgorithm EXCHANGE_DHE_DSS = new MacAlgorithm("DHE_DSS", true);
    MacAlgorithm EXCHANGE_DH_ANON = new MacAlgorithm("DH_anon", true);
    MacAlgorithm EXCHANGE_KRB5 = new MacAlgorithm("KRB5", true);
    MacAlgorithm EXCHANGE_KRB5_EXPORT = new MacAlgorithm("KRB5_EXPORT", false);

    // MACs selected by a suite name's suffix: hash, key length, hash block length, MAC length
    CipherSpec SPEC_FIRST_SUFFIX = new CipherSpec("MD5", 16, 64, 16);
    CipherSpec SPEC_SECOND_SUFFIX = new CipherSpec("SHA1", 20, 64, 20);
    CipherSpec SPEC_SHARED_SUFFIX = new CipherSpec("SHA256", 32, 64, 32);
}
