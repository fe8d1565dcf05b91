package com.ibm.jsse2;

/**
 * A protocol version as it stands on the wire: major and minor byte.
 */
final class ProtocolVersion {

    static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    static final ProtocolVersion MIN = SSL30;
    static final ProtocolVersion MAX = TLS12;
    static final ProtocolVersion DEFAULT = TLS10;
    static final ProtocolVersion MIN_ALL_CIPHERS = TLS10;

    private static final ProtocolVersion[] KNOWN = { SSL20Hello, SSL30, TLS10, TLS11, TLS12 };

    // major << 8 | minor
    final int version;
    final int major;
    final int minor;
    private final String name;

    private ProtocolVersion(int version, String name) {
        this.version = version;
        this.major = version >>> 8;
        this.minor = version & 0xff;
        this.name = name;
    }

    static ProtocolVersion valueOf(byte major, byte minor) {
        int v = ((major & 0xff) << 8) | (minor & 0xff);
        for (int i = 0; i < KNOWN.length; i++) {
            if (KNOWN[i].version == v) {
                return KNOWN[i];
            }
        }
        return new ProtocolVersion(v, "Unknown-" + (v >>> 8) + "." + (v & 0xff));
    }

    public String toString() {
        return name;
    }
}
