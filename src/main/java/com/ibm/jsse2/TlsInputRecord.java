package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * TlsInputRecord is an extension of ByteArrayInputStream that is used for
 * input data on SSL connections.  It is used internally by the SSL
 * implementation.
 */
class TlsInputRecord extends ByteArrayInputStream implements InputRecord {
    // Receives the record bytes as they are consumed.
    private RecordOutput output;

    // Position up to which data has been passed to the output.
    private int flushMark;

    // Set once the first record has been read.
    boolean firstRecord;

    // We're closed; no more data.
    private boolean closed;

    private boolean ready;

    // Protocol version
    private ProtocolVersion version;

    static final Debug debug =
	Debug.getInstance(fromXorChars(toXorChars("")));

    // number of bytes read for a record
    private int bytesRead;

    // Bytes sent back to an SSLv2 client and matched against unknown records.
    private final static byte[] emptyData = new byte[] {};

    // Obfuscated message strings.
    private static final String[] strings = {
        fromXorChars(toXorChars("")), // 0
        fromXorChars(toXorChars("")), // 1
        fromXorChars(toXorChars("")), // 2
        fromXorChars(toXorChars("")), // 3
        fromXorChars(toXorChars("")), // 4
        fromXorChars(toXorChars("")), // 5
        fromXorChars(toXorChars("")), // 6
        fromXorChars(toXorChars("")), // 7
        fromXorChars(toXorChars("")), // 8
        fromXorChars(toXorChars("")), // 9
        fromXorChars(toXorChars("")), // 10
        fromXorChars(toXorChars("")), // 11
        fromXorChars(toXorChars("")), // 12
        fromXorChars(toXorChars("")), // 13
        fromXorChars(toXorChars("")), // 14
        fromXorChars(toXorChars("")), // 15
        fromXorChars(toXorChars("")), // 16
        fromXorChars(toXorChars("")), // 17
        fromXorChars(toXorChars("")), // 18
        fromXorChars(toXorChars("")), // 19
        fromXorChars(toXorChars("")), // 20
        fromXorChars(toXorChars("")), // 21
        fromXorChars(toXorChars("")), // 22
        fromXorChars(toXorChars("")), // 23
        fromXorChars(toXorChars("")), // 24
        fromXorChars(toXorChars("")), // 25
        fromXorChars(toXorChars("")), // 26
        fromXorChars(toXorChars("")), // 27
        fromXorChars(toXorChars("")), // 28
        fromXorChars(toXorChars("")), // 29
        fromXorChars(toXorChars("")), // 30
        fromXorChars(toXorChars(""))  // 31
    };

    /**
     * Constructs a new TlsInputRecord.
     */
    TlsInputRecord() {
	super(new byte[16665]);
	setVersion(ProtocolVersion.DEFAULT);
	pos = 5;
	count = 5;
	flushMark = count;
	bytesRead = 0;
    }

    void setVersion(ProtocolVersion version) {
	this.version = version;
    }

    ProtocolVersion getVersion() {
	return version;
    }

    void resetFirstRecord() {
	firstRecord = false;
    }

    boolean isReady() {
	return ready;
    }

    void setReady(boolean ready) {
	this.ready = ready;
    }

    /*
     * Return the record type of the data at the head of the buffer.
     */
    byte peekType() {
	return buf[0];
    }

    /*
     * Assign an output object to the stream
     */
    void setOutput(RecordOutput output) {
	this.output = output;
    }

    RecordOutput getOutput() {
	return output;
    }

    /*
     * Decrypt a record from the buffer and check its MAC.
     *
     * Afterwards count points to the end of the data without the MAC.
     */
    void decryptRecord(CipherSpecEngine spec, PaddedCipher cipher)
	    throws BadPaddingException {
	BadPaddingException reportedExc = null;
	int macLength = spec.macLength();

	int recordLength = count - 5;

	if (!cipher.isNullCipher()) {
	    if (! cipher.isValidLength(macLength, recordLength)) {
		throw new BadPaddingException(strings[15]);
	    }

	    try {
		count = 5
		    + cipher.processAndUnpad(buf, 5,
			recordLength, macLength);
	    } catch (BadPaddingException ex) {
		reportedExc = ex;
	    }
	}

	if (macLength != 0) {
	    // notice new cleartext length
	    int realLen = count - macLength - 5;

	    if (realLen < 0) {
		if (reportedExc == null) {
		    reportedExc = new BadPaddingException(strings[18]);
		}
		realLen = (5 + recordLength)
		    - macLength - 5;
	    }

	    // dropping the MAC for processing
	    count -= macLength;

	    boolean unmatched = verifyMac(peekType(), buf,
		5, realLen,
		spec, false);

	    if (unmatched && reportedExc == null) {
		reportedExc = new BadPaddingException(strings[16]);
	    }

	    // MAC computed again over a derived length; the result is unused.
	    if (cipher.hasExplicitIv()) {
		int paddedLength = paddingLength(spec, recordLength, realLen);

		if (paddedLength > buf.length) {
		    throw new RuntimeException(strings[17]);
		}
		verifyMac(peekType(), buf, 0, paddedLength, spec, true);
	    }
	}

	if (reportedExc != null) {
	    throw reportedExc;
	}
    }

    /*
     * Computes the MAC over the given data and compares it with the
     * bytes that follow the data.
     *
     * @return true if the MAC does not match
     */
    static boolean verifyMac(byte type, byte[] buf,
			int offset, int len, CipherSpecEngine spec, boolean repeat) {
	int macFound = spec.macLength();
	byte[] mac = spec.compute(type, buf, offset, len, repeat);

	if ((mac == null) || (macFound != mac.length)) {
	    throw new RuntimeException(strings[14]);
	}
	int[] errs = compareBytes(buf, offset + len, mac);
	return errs[0] != 0;
    }

    // Avoid short-circuit evaluation to eliminate a timing channel
    private static int[] compareBytes(byte[] b1, int offset, byte[] b2) {
	int[] results = { 0, 0 };

	for (int i = 0; i < b2.length; i++) {
	    if (b1[offset + i] != b2[i]) {
		results[0]++;
	    } else {
		results[1]++;
	    }
	}
	return results;
    }

    /*
     * Length of the data run through the MAC a second time for
     * ciphers that report cipher.hasExplicitIv().
     */
    static int paddingLength(CipherSpecEngine spec, int recordLength, int realLength) {
	int blockSize = spec.hashBlockLength();
	int adjust = spec.minimalPadding();

	return 1 + (int) (Math.ceil(
	    (recordLength + (13 - (blockSize - adjust))) / (1.0 * blockSize))
		- Math.ceil((realLength + (13 - (blockSize - adjust))) / (1.0 * blockSize)))
	    * spec.hashBlockLength();
    }

    /*
     * Advance the read position and treat the skipped data as
     * already passed to the output.
     */
    void advance(int n) {
	if (n > 0) {
	    pos += n;
	    flushMark = pos;
	}
    }

    /*
     * Write the data to the output.
     */
    void flushPending() {
	int len = pos - flushMark;
	if (len > 0) {
	    deliver(buf, flushMark, len);
	    flushMark = pos;
	}
    }

    private void deliver(byte[] buf, int off, int len) {
	if (debug != null && Debug.isOn(strings[27])) {
	    try {
		HexDumpEncoder b = new HexDumpEncoder();
		System.out.println(strings[26] + len);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		b.encodeBuffer(new ByteArrayInputStream(buf, off, len), os);
		System.out.println(os.toString(strings[28]));
	    } catch (java.io.IOException e) {
	    }
	}
	output.append(buf, off, len);
    }

    /*
     * Append the unread data of another record, possibly enlarging
     * the buffer.
     */
    void append(TlsInputRecord stream) throws IOException {
	int newlen;

	flushPending();
	if (pos > 5) {
	    int tmp = count - pos;

	    if (tmp != 0) {
		System.arraycopy(buf, pos, buf, 5,
		    tmp);
	    }
	    pos = 5;
	    flushMark = pos;
	    count = pos + tmp;
	}
	newlen = count + stream.available();
	if (buf.length < newlen) {
	    byte[] tmp;

	    tmp = new byte[newlen];
	    System.arraycopy(buf, 0, tmp, 0, count);
	    buf = tmp;
	}

	System.arraycopy(stream.buf, stream.pos, buf, count, newlen - count);
	count = newlen;

	int tmp = stream.flushMark - stream.pos;

	if (pos == 5) {
	    flushMark += tmp;
	} else {
	    throw new SSLProtocolException(strings[29]);
	}

	stream.pos = stream.count;
    }

    /**
     * Closes the stream.
     * Once closed, the data in the stream may not be available.
     */
    public void close() {
	ready = false;
	closed = true;
	mark = 0;
	pos = 0;
	count = 0;
    }

    /*
     * Reads up to limit bytes into buf at offset.
     */
    private int fillBuffer(InputStream in, byte[] buf, int offset, int limit)
	    throws IOException {
	int n, total;

	for (total = 0; total < limit;) {
	    n = in.read(buf, offset + total, limit - total);
	    if (n < 0) {
		return n;
	    }

	    if (debug != null && Debug.isOn(strings[31])) {
		try {
		    HexDumpEncoder b = new HexDumpEncoder();
		    ByteBuffer bb = ByteBuffer.wrap(buf, offset + total, n);
		    System.out.println(strings[30] + bb.remaining());
		    ByteArrayOutputStream os = new ByteArrayOutputStream();
		    b.encodeBuffer(bb, os);
		    System.out.println(os.toString(strings[28]));
		} catch (java.io.IOException e) {
		}
	    }

	    total += n;
	    bytesRead += n;
	}

	return total;
    }

    /*
     * Reads a record from the input stream
     */
    void readRecord(InputStream in, OutputStream ops) throws IOException {
	if (closed)
	    return;

	if (bytesRead < 5) {
	    int n = fillBuffer(in, buf, bytesRead,
		5 - bytesRead);

	    if (n == -1) {
		throw new EOFException(strings[5]);
	    } else if (n == -2) {
		bytesRead = 0;
		throw (SSLException) new SSLException("")
		    .initCause(new BufferUnderflowException());
	    }

	    if (bytesRead != 5) {
		throw new SSLProtocolException(strings[6] + n);
	    }

	    pos = 5;
	    count = 5;
	    flushMark = pos;
	}

	if (!firstRecord) {
	    /*
	     * Record types 20 to 23 are SSLv3/TLS records; anything else
	     * in the first record is taken as an SSLv2 hello.
	     */
	    firstRecord = true;
	    if (buf[0] >= 20 && buf[0] <= 23) {
		readTlsRecord(in, ops);
	    } else {
		readSslv2Record(in, ops);
	    }
	} else {
	    readTlsRecord(in, ops);
	}
    }

    private void readTlsRecord(InputStream in, OutputStream ops)
	    throws IOException {
	/*
	 * Record framing is as follows:
	 *
	 *	byte	type
	 *	byte	version [major]
	 *	byte	version [minor]
	 *	byte	length [0] ...
	 *	byte	length [n]
	 *	.....	...
	 */
	ProtocolVersion recordVersion = ProtocolVersion.valueOf(buf[1], buf[2]);
	int recordSize;

	if (recordVersion.version < ProtocolVersion.MIN.version
		|| recordVersion.major > ProtocolVersion.MAX.major) {
	    throw new SSLException(strings[20] + recordVersion);
	}
	recordSize = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
	if (recordSize < 0
		|| recordSize > 32767) {
	    throw new SSLProtocolException(strings[25] + recordSize
		+ strings[21] + buf.length);
	}

	if (recordSize > buf.length
	    - 5) {
	    byte newBuf[] = new byte[5 + recordSize];

	    System.arraycopy(buf, 0, newBuf, 0, 5);
	    buf = newBuf;
	}
	if (bytesRead < 5 + recordSize) {
	    fillBuffer(in, buf, bytesRead, 5
		+ recordSize - bytesRead);

	    if (bytesRead - 5 != recordSize) {
		SSLException e = new SSLException(strings[5]);
		if (bytesRead - 5 < recordSize) {
		    bytesRead = 0;
		    throw (SSLException) e.initCause(new BufferUnderflowException());
		} else {
		    throw e;
		}
	    }
	}
	if (bytesRead >= 5 + recordSize) {
	    count = 5 + recordSize;
	    bytesRead = 0;
	}

	if (debug != null && Debug.isOn(strings[7])) {
	    if (count < 0 || count > 16660) {
		System.out.println(Thread.currentThread().getName() + strings[22]
		    + strings[19] + count);
	    }
	    System.out.println(Thread.currentThread().getName() + strings[23]
		+ recordVersion + " "
		+ contentTypeName(peekType()) + strings[24]
		+ available());
	}
    }

    private void readSslv2Record(InputStream in,
			OutputStream ops) throws IOException {

	/*
	 * SSLv2 backwards compatability mode, V2ClientHello record
	 * format:
	 *
	 *	byte	MSB of length (0x80 flag)
	 *	byte	LSB of length
	 *	byte	0x01
	 *	byte	version [major]
	 *	byte	version [minor]
	 *	....	...
	 */
	if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
	    int recordSize;	// V2 syntax client_hello
	    ProtocolVersion recordVersion;

	    recordVersion = ProtocolVersion.valueOf(buf[3], buf[4]);

	    if (recordVersion == ProtocolVersion.SSL20Hello) {
		try {
		    ops.write(emptyData);
		    ops.flush();
		} catch (Exception e) {
		    // ignore any exception
		}
		throw new SSLException(strings[8]);
	    }

	    /*
	     * Record size is a 15 bit field
	     */
	    recordSize = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
	    if (recordSize < 0) {
		throw new SSLProtocolException(strings[11]);
	    }
	    byte[] data = new byte[recordSize];
	    if (bytesRead < 5 + recordSize) {
		int n = fillBuffer(in, data,
		    bytesRead - 5,
		    5 + recordSize - bytesRead);

		if (n == -1) {
		    throw new EOFException(strings[5]);
		} else if (n == -2) {
		    bytesRead = 0;
		    throw (SSLException) new SSLException("")
			.initCause(new BufferUnderflowException());
		}
		if ((bytesRead - 5) != recordSize) {
		    throw new SSLProtocolException(strings[11]);
		}
		bytesRead = 0;
	    }

	    deliver(buf, 2, 3);
	    deliver(data, 0, data.length);
	    buildV3Hello(data);

	    flushMark = count;

	    if (debug != null && Debug.isOn(strings[7])) {
		System.out.println(Thread.currentThread().getName() + strings[9]
		    + contentTypeName(peekType()) + strings[12]
		    + available());
	    }

	} else if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
	    throw new SSLException(strings[10]);

	} else {
	    for (int i = 0; i < emptyData.length; i++) {
		if (buf[i] != emptyData[i]) {
		    throw new SSLException(strings[13]);
		}
	    }
	    throw new SSLException(strings[10]);
	}
    }

    private void buildV3Hello(byte[] v2Hello) throws SSLException {
	// we'll rewrite the headers and data such that there's a new
	// header pointing to, and preceeding, the data

	// fill-in header:
	//
	// - offset 0, len 1, type
	// - offset 1, len 2, version[]
	// - offset 3, len 2, record len

	buf[0] = 22;

	// version[] from the header just read
	buf[1] = buf[3];
	buf[2] = buf[4];

	// handshake message type: client hello
	buf[5] = 1;

	// fill-in the handshake data

	// - offset 5, len 1, msg type
	// - offset 6, len 3, message length
	// - offset 9, len 2, version[]

	buf[9] = buf[1];
	buf[10] = buf[2];
	count = 11;

	// parse the v2 hello: cipher specs, session id and challenge lengths

	if (v2Hello.length < 6) {
	    throw new SSLProtocolException("Invalid SSLv2 client hello");
	}

	int cipher_len = ((v2Hello[0] & 0xff) << 8) + (v2Hello[1] & 0xff);
	int sess_len = ((v2Hello[2] & 0xff) << 8) + (v2Hello[3] & 0xff);
	int chal_len = ((v2Hello[4] & 0xff) << 8) + (v2Hello[5] & 0xff);
	int suite_ofs = 6;
	int sess_ofs = suite_ofs + cipher_len;
	int chal_ofs = sess_ofs + sess_len;

	if (chal_ofs + chal_len > v2Hello.length) {
	    throw new SSLProtocolException("Invalid SSLv2 client hello");
	}

	int needed = count + 32 + 1 + sess_len + 2 + (cipher_len / 3) * 2 + 2;
	if (needed > buf.length) {
	    byte[] newBuf = new byte[needed];
	    System.arraycopy(buf, 0, newBuf, 0, count);
	    buf = newBuf;
	}

	if (chal_len < 32) {
	    for (int i = 0; i < 32 - chal_len; i++) {
		buf[count++] = 0;
	    }
	    System.arraycopy(v2Hello, chal_ofs, buf, count, chal_len);
	    count += chal_len;
	} else {
	    // use the last 32 bytes of the challenge
	    System.arraycopy(v2Hello, chal_ofs + (chal_len - 32), buf,
		count, 32);
	    count += 32;
	}

	/*
	 * session ID
	 */
	int offset = sess_ofs;

	buf[count++] = (byte) sess_len;
	System.arraycopy(v2Hello, offset, buf, count, sess_len);
	count += sess_len;

	/*
	 * cipher list
	 */
	offset -= cipher_len;
	int len_offset = count;
	count += 2;
	for (int i = 0; i + 3 <= cipher_len; i += 3) {
	    if (v2Hello[offset + i] == 0) {
		// only specs with a zero first byte are carried over
		buf[count++] = v2Hello[offset + i + 1];
		buf[count++] = v2Hello[offset + i + 2];
	    }
	}

	// note the length of the cipher list
	buf[len_offset] = (byte) ((count - len_offset - 2) >>> 8);
	buf[len_offset + 1] = (byte) ((count - len_offset - 2));

	buf[count++] = 1;
	buf[count++] = 0;	// null compression only

	// Now we know how to fill-in the length fields....
	// Note that the second set is 4 less than the first ones.

	buf[3] = (byte) (((count - 5) >>> 8));
	buf[4] = (byte) (count - 5);
	buf[6] = 0;
	buf[7] = (byte) (((count - 5 - 4) >>> 8));
	buf[8] = (byte) ((count - 5 - 4));

	pos = 5;
    }

    static String contentTypeName(int tag) {
	switch (tag) {
	case 20:
	    return strings[2];

	case 21:
	    return strings[0];

	case 22:
	    return strings[3];

	case 23:
	    return strings[1];

	default:
	    return strings[4] + tag;
	}
    }

    /*
     * True when the buffered data, less the MAC, exceeds the given size
     * and that size is below 16384.
     */
    boolean fitsRecord(int preallocatedSize, CipherSpecEngine spec) {
	if ((count - 5 - spec.macLength()) > preallocatedSize) {
	    if (preallocatedSize >= 16384) {
		return false;
	    }
	    return true;
	} else {
	    return false;
	}
    }

    //
    // XOR methods, for String spotting prevention
    //

    /**
     * Masks a single-character string with 0x1F; longer strings are
     * returned unchanged.
     */
    private static char[] toXorChars(String s) {
	char[] chars = s.toCharArray();
	if (chars.length == 1) {
	    chars[0] ^= 0x1F;
	}
	return chars;
    }

    /**
     * Removes the rotating five-key XOR mask and interns the result.
     */
    private static String fromXorChars(char[] chars) {
	for (int i = 0; i < chars.length; i++) {
	    switch (i % 5) {
	    case 0: chars[i] ^= 'w'; break;
	    case 1: chars[i] ^= 'f'; break;
	    case 2: chars[i] ^= ' '; break;
	    case 3: chars[i] ^= 'y'; break;
	    default: chars[i] ^= 0x1F; break;
	    }
	}
	return new String(chars).intern();
    }
}
