package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Collects the record bytes as the input record consumes them, for
 * whoever set it as the output.
 */
class z extends ByteArrayOutputStream {

    void a(byte[] b, int off, int len) {
        write(b, off, len);
    }
}
