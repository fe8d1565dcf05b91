package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * A block of 32 random bytes.
 */
final class xb {

    final byte[] a = new byte[32];

    xb(SecureRandom random) {
        random.nextBytes(a);
    }
}
