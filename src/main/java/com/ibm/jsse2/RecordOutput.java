package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Collects the record bytes as the input record consumes them, for
 * whoever set it as the output.
 */
class RecordOutput extends ByteArrayOutputStream {

    void append(byte[] b, int off, int len) {
        write(b, off, len);
    }
}
