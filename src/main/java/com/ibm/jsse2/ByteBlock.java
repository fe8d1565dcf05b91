package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * class ByteBlock
 * this class represents a byte[]. toString() returns a string
 * representation useful for debugging and equals() is implemented,
 * returning true if byte[] is equal.
 */
final class ByteBlock {

    private byte[] bytes;

    private static final String separator = fromXorChars("".toCharArray());

    /**
     * Create a ByteBlock; fill with random bytes if the first argument is true
     */
    ByteBlock(boolean rnd, SecureRandom srnd) {

	if (rnd) {
	    bytes = (new RandomBytes(srnd)).bytes;
	} else {
	    bytes = new byte[0];
	}
    }

    /**
     * Creates a ByteBlock that wraps a byte array
     *
     * The passed-in byte array WILL NOT be copied - the ByteBlock
     * object will simply store a reference to it.
     */
    ByteBlock(byte[] bytes) {
	this.bytes = bytes;
    }

    int length() {
	return bytes.length;
    }

    /**
     * Return a copy of the bytes stored in the ByteBlock.
     */
    byte[] copyBytes() {
	return bytes.clone();
    }

    public String toString() {
	final int max = bytes.length;
	StringBuffer sb = new StringBuffer(10 + 2 * max);

	sb.append("{");
	for (int i = 0; i < max; i++) {
	    sb.append(0xff & bytes[i]);
	    if (i != (max - 1)) {
		sb.append(separator);
	    }
	}
	sb.append("}");
	return sb.toString();
    }

    public int hashCode() {
	int j = 0;

	for (int i = 0; i < bytes.length; i++) {
	    j += bytes[i];
	}

	return j;
    }

    public boolean equals(Object x) {
	// true iff other ByteBlock is storing an equivalent byte[]
	// otherwise false.

	if (!(x instanceof ByteBlock)) {
	    return false;
	}

	byte[] otherBytes = ((ByteBlock) x).copyBytes();

	if (otherBytes.length != bytes.length) {
	    return false;
	} else {
	    for (int i = 0; i < bytes.length; i++) {
		if (otherBytes[i] != bytes[i]) {
		    return false;
		}
	    }
	    return true;
	}
    }

    //
    // XOR methods, for String prevention
    //

    /**
     * Removes the rotating five-key XOR mask and interns the result.
     */
    private static String fromXorChars(char[] chars) {
	for (int i = 0; i < chars.length; i++) {
	    switch (i % 5) {
	    case 0: chars[i] ^= 2; break;
	    case 1: chars[i] ^= 125; break;
	    case 2: chars[i] ^= 52; break;
	    case 3: chars[i] ^= 124; break;
	    default: chars[i] ^= 0x09; break;
	    }
	}
	return new String(chars).intern();
    }
}
