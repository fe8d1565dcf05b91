package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The record MAC of one CipherSpec over the sequence number and the record
 * header and data: an HMAC for TLS 1.0 and up, the SSLv3 MAC before.
 */
final class CipherSpecEngine {

    private final CipherSuite.CipherSpec spec;
    private final ProtocolVersion version;
    private final boolean tls;
    private final Mac mac;
    private final byte[] sequence = new byte[8];

    CipherSpecEngine(CipherSuite.CipherSpec spec, ProtocolVersion version, byte[] secret)
            throws NoSuchAlgorithmException {
        this.spec = spec;
        this.version = version;
        tls = version.version >= ProtocolVersion.TLS10.version;
        String algorithm = (tls ? "Hmac" : "SslMac") + spec.name;
        mac = Mac.getInstance(algorithm);
        try {
            mac.init(new SecretKeySpec(secret, algorithm));
        } catch (GeneralSecurityException e) {
            throw (NoSuchAlgorithmException)
                new NoSuchAlgorithmException(algorithm).initCause(e);
        }
    }

    int macLength() {
        return spec.macLength;
    }

    int hashBlockLength() {
        return spec.blockSize;
    }

    // the 0x80 byte and the length field that the hash itself appends
    int minimalPadding() {
        return 1 + spec.blockSize / 8;
    }

    /**
     * Computes the MAC of a record; the sequence number advances unless
     * the computation is a repeat.
     */
    byte[] compute(byte type, byte[] buf, int offset, int len, boolean repeat) {
        mac.update(sequence);
        mac.update(type);
        if (tls) {
            mac.update((byte) version.major);
            mac.update((byte) version.minor);
        }
        mac.update((byte) (len >>> 8));
        mac.update((byte) len);
        mac.update(buf, offset, len);
        byte[] result = mac.doFinal();
        if (!repeat) {
            for (int i = sequence.length - 1; i >= 0 && ++sequence[i] == 0; i--) {
            }
        }
        return result;
    }
}
