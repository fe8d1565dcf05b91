package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * A block of 32 random bytes.
 */
final class RandomBytes {

    final byte[] bytes = new byte[32];

    RandomBytes(SecureRandom random) {
        random.nextBytes(bytes);
    }
}
