/*
 * Stand-in for the hex dump encoder of the platform's misc library, which no
 * registry serves: writes each 16 bytes as a line of offset, hex bytes and text.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder sb = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                sb.append(i < n ? String.format("%02X ", line[i]) : "   ");
                if (i == 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                sb.append(line[i] >= 0x20 && line[i] < 0x7f ? (char) line[i] : '.');
            }
            out.write(sb.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        encodeBuffer(new java.io.ByteArrayInputStream(bytes), out);
    }
}
