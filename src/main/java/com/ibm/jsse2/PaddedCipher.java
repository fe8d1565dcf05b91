package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
  * Wraps a JCA cipher for record protection and adds and checks the
  * padding used with block ciphers.
  */
final class PaddedCipher implements CipherConstants {
    private final String transformation;
    private final Cipher cipher;
    private int blockSize;
    private final boolean explicitIv;
    private static final Debug debug = Debug.getInstance(decode(mask(""))); 
    
    private final ProtocolVersion protocolVersion;
    
    static final PaddedCipher NULL_INSTANCE = new PaddedCipher();

    /*****************************************************************************
      * Creates the no-op instance used for the null cipher.
      */
    private PaddedCipher() {
        protocolVersion = ProtocolVersion.DEFAULT;
        transformation = null;
        cipher = null;
        explicitIv = false;
    }

    /*****************************************************************************
      * Creates an instance for the given JCA transformation.
      */
    private PaddedCipher(ProtocolVersion protocol, String transformation)
            throws NoSuchAlgorithmException {

        this.protocolVersion = protocol;
        this.transformation = transformation;
        
        String[] modes = transformation.split("/");
        explicitIv = (modes.length > 1) ? ENCODED_STRINGS[1].equalsIgnoreCase(modes[1]) : false;
        
        cipher = CipherFactory.getCipher(transformation);
    }
    
    /**
     * Creates and initializes an instance for the given bulk cipher.
     * @param protocol  The protocol version used for the padding checks.
     * @param cipher    The bulk cipher to use.
     * @param key       The key bytes.
     * @param iv        The IV, or null.
     * @param encrypt   true to encrypt, false to decrypt.
     */
    static PaddedCipher create(
            ProtocolVersion protocol,
            CipherSuite.BulkCipher cipher, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {

        if (!cipher.allowed) {
            throw new NoSuchAlgorithmException(ENCODED_STRINGS[19] + cipher);
        }
        
        String transformationKey = null;
        if (cipher == B_NULL) {
            return NULL_INSTANCE;
        } else if (cipher == B_AES_128) {
            transformationKey = ENCODED_STRINGS[23];
        } else if (cipher == B_3DES) {
            transformationKey = ENCODED_STRINGS[20];
        } else if (cipher == B_AES_128_GCM) {
            transformationKey = ENCODED_STRINGS[24];
        } else if (cipher == B_AES_256_GCM) {
            transformationKey = ENCODED_STRINGS[24];
        } else if (cipher == B_DES) {
            transformationKey = ENCODED_STRINGS[21];
        } else if (cipher == B_AES_256) {
            transformationKey = ENCODED_STRINGS[23];
        } else if (cipher == B_CHACHA20 || cipher == B_CHACHA20_POLY1305) {
            transformationKey = ENCODED_STRINGS[25];
        }

        if (transformationKey == null) {
            throw new NoSuchAlgorithmException(ENCODED_STRINGS[19] + cipher);
        }
        
        try {
            PaddedCipher instance = new PaddedCipher(protocol, transformationKey);
            instance.init(key, iv, encrypt);
            return instance;
        } catch (NoSuchAlgorithmException ex) {
            throw ex;
        } catch (Exception ex) {
            throw (NoSuchAlgorithmException)
                new NoSuchAlgorithmException(ENCODED_STRINGS[22]
                        + cipher.algorithm).initCause(ex);
        } catch (ExceptionInInitializerError ex) {
            throw (NoSuchAlgorithmException)
                new NoSuchAlgorithmException(ENCODED_STRINGS[22]
                        + cipher.algorithm).initCause(ex);
        }
    }

    private void init(byte[] key, byte[] iv, boolean encrypt) throws InvalidKeyException, InvalidAlgorithmParameterException {
        int delimIndex = transformation.indexOf('/');
        if (delimIndex == -1)
            delimIndex = transformation.length();
        String algo = transformation.substring(0, delimIndex);

        // Handle additional constraints within ciphers
        if (algo.equalsIgnoreCase(ENCODED_STRINGS[2])) {
            // Parity bit tweak
            setOddParity(key, 0);
        } else if (algo.equalsIgnoreCase(ENCODED_STRINGS[5])) {
            // Parity bit tweak
            setOddParity(key, 0);
            setOddParity(key, 8);
            setOddParity(key, 16);
        } 
        
        SecretKeySpec key_spec = new SecretKeySpec(key, algo);

        AlgorithmParameterSpec ivSpec = null;
        if (iv != null) {
            if (algo.equalsIgnoreCase(ENCODED_STRINGS[3])) {
                ivSpec = new RC2ParameterSpec(key.length * 8, iv);
            } else
                ivSpec = new IvParameterSpec(iv);
        }

        int mode = (encrypt) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        cipher.init(mode, key_spec, ivSpec);

        if ((debug != null) && Debug.isOn(ENCODED_STRINGS[6])) {
            System.out.println(ENCODED_STRINGS[4] + transformation + ENCODED_STRINGS[7] + cipher.getProvider());
        }

        // Get the block size contributing to the padding
        blockSize = cipher.getBlockSize();

        // Stream ciphers give a block size of 1, but we
        // really want to call that 0 for our purposes.
        if (blockSize == 1)
            blockSize = 0;
    }
    
    /*****************************************************************************
      * Pads the bytes (for block ciphers) and encrypts them in place.
      */
    int padAndProcess(byte[] buf, int offset, int messageLen) {

        if (cipher == null)  // null cipher, no-op.
            return messageLen;

        try {
        // If a block cipher, pad the bytes before encryption.
            if (blockSize != 0) {
                messageLen = padBytes(
                    buf, offset, messageLen, blockSize);
            }

            int outputLen;
        if (debug != null && Debug.isOn(ENCODED_STRINGS[8])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(ENCODED_STRINGS[14] + messageLen);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(new ByteArrayInputStream(buf,
                        offset, messageLen), bOut);
                    System.out.println(bOut.toString(ENCODED_STRINGS[9]));
                } catch (IOException ex) { /* ignore */ }
        }

            // Encrypt in place, padding included.
            outputLen = cipher.update(buf, offset, 
                messageLen, buf, offset);

            if (outputLen != messageLen) {
                throw new RuntimeException(ENCODED_STRINGS[10] +
                    cipher.getProvider().getName());
            }

            return outputLen;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /*****************************************************************************
      * Pads the remaining bytes (for block ciphers) and encrypts them in place.
      */
    int padAndProcessBuffer(ByteBuffer bb) {
        int messageLen = bb.remaining();

        if (cipher == null) { // null cipher, no-op.
            bb.position(bb.limit());
            return messageLen;
        }

        try {
            int pos = bb.position();
            if (blockSize != 0) {
                messageLen = padBuffer(bb, blockSize);
                bb.position(pos);
            }

            int outputLen;
            if (debug != null && Debug.isOn(ENCODED_STRINGS[8])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(ENCODED_STRINGS[14] + messageLen);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(bb, bOut);
                    System.out.println(bOut.toString(ENCODED_STRINGS[9]));
                } catch (IOException ex) { /* ignore */
                }
                bb.position(pos);
            }
            // Encrypt in place, padding included.
            ByteBuffer out = bb.duplicate();
            outputLen = cipher.update(out, bb);

            if (bb.position() != out.position()) {
                throw new RuntimeException(ENCODED_STRINGS[13]);
            }
            
            if (outputLen != messageLen) {
                throw new RuntimeException(ENCODED_STRINGS[10]
                        + cipher.getProvider().getName());
            }
            return outputLen;
        } catch (ShortBufferException e) {
            RuntimeException e1 = new RuntimeException(e.toString());
            e1.initCause(e);
            throw e1;
        }
    }

    /*****************************************************************************
      * Decrypts the bytes in place and checks and removes the padding
      * (for block ciphers).
      */
    int processAndUnpad(byte[] buf, int offset, int tlsBodyLen, int macLen)
        throws BadPaddingException {

        try {
        if (cipher == null)  // null cipher, no-op.
            return tlsBodyLen;

        // Decrypt in place.
        int outputLen = cipher.update(buf, offset, 
            tlsBodyLen, buf, offset);
        if (outputLen != tlsBodyLen) {
            throw new RuntimeException(ENCODED_STRINGS[10] +
                cipher.getProvider().getName());
        }

        if ((debug != null) && Debug.isOn(ENCODED_STRINGS[8])) {
            try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(ENCODED_STRINGS[11] + outputLen);
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                hd.encodeBuffer(new ByteArrayInputStream(buf,
                    offset, outputLen), bOut);
                    System.out.println(bOut.toString(ENCODED_STRINGS[9]));
            } catch (IOException ex) { /* ignore */ }
        }

        // If a block cipher, check the padding.
        if (blockSize != 0) {
                tlsBodyLen = checkPaddingBytes(
                    buf, offset, outputLen, macLen, blockSize, protocolVersion);
        }
        return tlsBodyLen;  
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /*****************************************************************************
      * Decrypts the remaining bytes in place and checks and removes the
      * padding (for block ciphers).
      */
    int processAndUnpadBuffer(ByteBuffer dst, int macLen) throws BadPaddingException {
        int messageLen = dst.remaining();

        if (cipher == null) { // null cipher, no-op.
            dst.position(dst.limit());
            return messageLen;
        }

        try {
            int pos = dst.position();
            ByteBuffer out = dst.duplicate();
            int outputLen = cipher.update(out, dst);

            if (outputLen != messageLen) {
                throw new RuntimeException(ENCODED_STRINGS[10]
                        + cipher.getProvider().getName());
            }

            if ((debug != null) && Debug.isOn(ENCODED_STRINGS[8])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(ENCODED_STRINGS[11] + outputLen);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(dst.duplicate().position(pos), bOut);
                    System.out.println(bOut.toString(ENCODED_STRINGS[9]));
                } catch (IOException ex) {
                    /* ignore */
                }
            }

            // If a block cipher, check the padding.
            if (blockSize != 0) {
                dst.position(pos);
                outputLen = checkPaddingBuffer(
                        dst, macLen, blockSize, protocolVersion);
            }

            return outputLen;
        } catch (ShortBufferException e) {
            RuntimeException e1 = new RuntimeException(e.toString());
            e1.initCause(e);
            throw e1;
        }
    }


    /*****************************************************************************
      * Add the padding bytes, using the block size of the cipher.
      */
    static int padBytes(byte[] buf, int offset, int messageLen, int blockSize) {

        // If we look at the tag as part of the padding, then the
        // padding is always at least 1 byte long.
        int paddingLen = messageLen + 1;

        // If we are working with a block cipher, pad out to a block
        // boundary.
        if ((paddingLen % blockSize) != 0) {
            paddingLen += (blockSize - 1);
            paddingLen -= (paddingLen % blockSize);
        }

        byte padValue = (byte)(paddingLen - messageLen);

        // The resulting length may extend beyond the input buffer
        // size because of the padding.
        if (buf.length < (paddingLen + offset)) {
            throw new IllegalArgumentException(ENCODED_STRINGS[12]);
        }

        int index = offset + messageLen;
        for (int i = 0; i < padValue; i++) {
            buf[index++] = (byte)(padValue - 1);
        }

        return paddingLen;
    }

    /*****************************************************************************
     * Add the padding bytes, using the block size of the cipher.
     */
    private static int padBuffer(ByteBuffer bb, int blockSize) {

        int messageLen = bb.remaining();
        int pos = bb.position();
        // If we look at the tag as part of the padding, then the
        // padding is always at least 1 byte long.
        int paddingLen = messageLen + 1;

        // If we are working with a block cipher, pad out to a block
        // boundary.
        if ((paddingLen % blockSize) != 0) {
            paddingLen += (blockSize - 1);
            paddingLen -= (paddingLen % blockSize);
        }

        byte padValue = (byte) (paddingLen - messageLen);

        bb.limit(paddingLen + pos);

        int index = pos + messageLen;
        for (int i = 0; i < padValue; i++) {
            bb.put(index++, (byte) (padValue - 1));
        }
        bb.position(index);
        bb.limit(index);

        return paddingLen;
    }

    /**
     * Counts the bytes in the range that differ from and that equal <code>b</code>,
     * going over the range again until 257 bytes have been looked at.
     *
     * @return the number of differing bytes at index 0 and of equal bytes at index 1
     */
    private static int[] countByteMatches(byte[] buf, int offset, int len, byte b) {
        if (len <= 0) {
            throw new RuntimeException(ENCODED_STRINGS[18]);
        }

        int[] results = new int[] {0, 0};
        for (int i = 0; i <= 256;) {
            for (int j = 0; j < len && i <= 256; j++, i++) {
                if (buf[offset + j] != b) {
                    results[0]++;
                } else {
                    results[1]++;
                }
            }
        }

        return results;
    }

    /**
     * Buffer variant of countByteMatches, over the remaining bytes.
     */
    private static int[] countBufferMatches(ByteBuffer buf, byte b) {
        if (!buf.hasRemaining()) {
            throw new RuntimeException(ENCODED_STRINGS[0]);
        }

        int[] results = new int[] { 0, 0 };
        buf.mark();

        for (int i = 0; i <= 256;) {
            while (buf.hasRemaining() && i <= 256) {
                byte inByte = buf.get();
                if (inByte != b) {
                    results[0]++;
                } else {
                    results[1]++;
                }
                i++;
            }

            buf.reset();
        }

        return results;
    }

    /*****************************************************************************
      * Get the padded length of the input and/or padding.
      */
    int paddedLength(int messageLen) {    // get the padded length of the pad and/or mac text.
        int paddedLen = 0;
        if (blockSize != 0) {
            paddedLen = messageLen + 1;
            if ((paddedLen % blockSize) != 0) {
                paddedLen += (blockSize - 1);
                paddedLen -= (paddedLen % blockSize);
            }
        } else
            paddedLen = messageLen;

        return paddedLen;
    }

    /**
     * Check the padding bytes.
     *
     * @return the length of the content without the padding
     *
     */
    private static int checkPaddingBytes(byte[] buf, int offset, int len, int macLen, int blockSize, ProtocolVersion protocolVersion)
            throws BadPaddingException {
        // The last byte holds the padding length.
        int padLen = buf[offset + len - 1] & 0xFF;
        int contentLen = len - (padLen + 1);

        if ((contentLen - macLen) < 0) {
            // Scan the bytes anyway; the result is not used.
            countByteMatches(buf, offset, len, (byte) (padLen & 0xFF));
            throw new BadPaddingException(ENCODED_STRINGS[15]
                + padLen);
        }

        int[] results = countByteMatches(buf, offset + contentLen, padLen + 1, (byte)(padLen & 0xFF));
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            // Check the existence of all padding bytes and the padding length
            // for TLS v1+ provider
            if (results[0] != 0) {
                throw new BadPaddingException(ENCODED_STRINGS[17]);
            }
        } else {
            // Check the padding length for SSL v3 provider.
            //
            // Note that we do not need to check the rest padding bytes for SSL
            // v3 provider.
            if (padLen > blockSize) {
                throw new BadPaddingException(ENCODED_STRINGS[16]);
            }
        }

        return contentLen;
    }

    /**
     * Buffer variant of checkPaddingBytes; leaves position and limit at the
     * end of the content.
     */
    private static int checkPaddingBuffer(ByteBuffer buf, int macLen, int blockSize, ProtocolVersion protocolVersion)
        throws BadPaddingException {

        int len = buf.remaining();
        int start = buf.position();
        // The last byte holds the padding length.
        int padLen = buf.get(start + len - 1) & 0xFF;
        int contentLen = len - (padLen + 1);

        if ((contentLen - macLen) < 0) {
            // Scan the bytes anyway; the result is not used.
            countBufferMatches(buf.duplicate(), (byte) (padLen & 0xFF));
            throw new BadPaddingException(ENCODED_STRINGS[15]
                    + padLen);
        }

        int[] results = countBufferMatches(buf.duplicate().position(start + contentLen),
                (byte) (padLen & 0xFF));
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            // Check the existence of all padding bytes and the padding length
            // for TLS v1+ provider
            if (results[0] != 0) {
                throw new BadPaddingException(ENCODED_STRINGS[17]);
            }
        } else {
            // Check the padding length for SSL v3 provider.
            //
            // Note that we do not need to check the rest padding bytes for SSL
            // v3 provider.
            if (padLen > blockSize) {
                throw new BadPaddingException(ENCODED_STRINGS[16]);
            }
        }
        buf.position(start + contentLen);
        buf.limit(start + contentLen);

        return contentLen;
    }

    byte[] doFinal(byte[] buffer) {
        try {
            return cipher.doFinal(buffer);
        } catch (Exception ignore) {
        }

        return null;
    }

    boolean hasExplicitIv() {
        return explicitIv;
    }

    boolean isNullCipher() {
        return (cipher == null);
    }

    boolean isValidLength(int minLength, int length) {
        if (!explicitIv) {
            return length >= minLength;
        } else {
            if ((length % blockSize) != 0) {
                return false;
            } else {
                return length >= 
                    (blockSize > (minLength + 1) ? blockSize : (minLength + 1));
            }
        }
    }

    /*****************************************************************************
      * Quietly complete the current operation.
      */
    void doFinalQuietly()
    {
        try {
            cipher.doFinal();
        } catch (Exception ignored) { }
    }

    static void setOddParity(byte[] buffer, int offset) {
        byte[] masks = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02 };
        if (buffer == null) return;
        byte b;
        int i;
        for (int j = 0; j < 8; j++) {
            for (i = 0, b = 0; i < masks.length; i++)
                if ((buffer[j+offset] & masks[i]) == masks[i])
                    b++;
            if ((b & 1) == 1)        // if b is an odd number
                buffer[j+offset] &= (~1);
            else                    // if b is an even number
                buffer[j+offset] |= 1;
        }
    }

    private static char[] mask(String sd) {
        char[] sc = sd.toCharArray();
        if (sc.length != 1) {
            return sc;
        }
        sc[0] ^= 0x73;
        return sc;
    }

    private static String decode(char[] sd) {
        char[] sc = sd;
        int i = 0;
        while (i < sc.length) {
            int key;
            switch (i % 5) {
            case 0: key = 'h'; break;
            case 1: key = 'y'; break;
            case 2: key = 'n'; break;
            case 3: key = '@'; break;
            default: key = 's'; break;
            }
            sc[i] = (char)(sc[i] ^ key);
            i++;
        }
        return new String(sc).intern();
    }

    private static final String[] ENCODED_STRINGS = {
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
    };
}
