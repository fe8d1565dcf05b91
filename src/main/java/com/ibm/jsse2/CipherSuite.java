/*
 * Keeps the table of cipher suites the provider knows, filled once by the static initializer and
 * looked up by numeric code or by name. Each register call builds a suite and files it under its
 * id in BY_ID; only if its enabled flag came out true is it also filed under its name in BY_NAME.
 * registerCode files id-only placeholders that are never enabled. A suite's enabled flag is fixed
 * at construction from the registration flags, its key-exchange strength and its bulk cipher's
 * allowed flag, and isUsable adds a runtime probe through BulkCipher's cached availability check.
 * Names and messages come from string tables built with the character-masking helpers at the end
 * of the class, which must be ready before any registration.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Suites sort by descending priority through compareTo; instances are made only by the registry
 * and by forCode, which builds placeholders for unknown codes.
 */
final class CipherSuite implements Comparable, CipherSuiteConstants
{
    /**
     * Describes a bulk cipher's parameters (key, IV and block sizes in bytes) and whether it may
     * be used at all; CipherSuite reads allowed and explicitIv when building a suite.
     */
    static final class BulkCipher
    {
        /**
         * The body is empty; calling it still triggers initialization of this class's static
         * fields, including the string table and the availability cache.
         */
        static synchronized void initialize() {}
        /**
         * Ciphers not marked allowed are rejected outright; of the rest only CIPHER_AES_256 goes
         * through the runtime probe, and every other one is reported available without testing.
         */
        boolean isAvailable() {
            if (!allowed) {
                return false;
            }
            if (this == CipherSuiteConstants.CIPHER_AES_256) return checkAvailable(this);
            return true;
        }
        /**
         * Synchronized on the BulkCipher class so the shared cache is read and filled by one
         * thread at a time; once a probe completes, its result is cached and later calls return
         * the stored Boolean.
         */
        private static synchronized boolean checkAvailable(BulkCipher c) {
            Boolean avail = (Boolean)availability.get(c);

            if (avail == null) {
                // check for key size limits
                int keySize = c.keySize * 8;
                // Only ciphers over 128 bits whose algorithm matches CIPHER_STRINGS[1] ignoring
                // case are checked against the JCE policy; keySize is in bytes, so a keySize of 32
                // gives 256 bits, and a policy maximum of 128 makes avail false.
                if ((keySize > 128) && (c.algorithm.equalsIgnoreCase(CIPHER_STRINGS[1]))) {
                    try {
                        // Any exception from the policy query is taken as unavailable rather than
                        // passed on.
                        if (Cipher.getMaxAllowedKeyLength(CIPHER_STRINGS[0]) < keySize) {
                            avail = Boolean.FALSE;
                        }
                    }
                    catch (Exception e) {
                        avail = Boolean.FALSE;
                    }
                }

                // Reached when the policy check passed or did not apply; a cipher is built from
                // zero-filled arrays sized ivSize and blockLength, and only
                // NoSuchAlgorithmException marks it unavailable.
                if (avail == null) {
                    PaddedCipher ec = null;
                    try {
                        ec = c.createCipher(ProtocolVersion.DEFAULT, new byte[c.ivSize], new byte[c.blockLength], true);
                        avail = Boolean.TRUE;
                    }
                    catch (NoSuchAlgorithmException e) {
                        avail = Boolean.FALSE;
                    }
                    // exercise the cipher key
                    if (ec != null) {
                        // Runs one encryption over the bytes of CIPHER_STRINGS[2] in the platform
                        // default charset; if this or the creation throws an unchecked exception,
                        // nothing is cached and the next call probes again.
                        ec.doFinal(CIPHER_STRINGS[2].getBytes());
                    }
                }
                // The map is keyed by the BulkCipher instance itself; there is no equals or
                // hashCode override here, so keys match by identity.
                availability.put(c, avail);
            }
            return avail;
        }
        @Override
        public String toString() {
            return algorithm;
        }
        /**
         * For ciphers with a separately sized IV; marks explicitIv true, which each suite using
         * this cipher copies into usesExplicitIv.
         */
        BulkCipher(String alg, int keySize, int ivSize, int blockLength, boolean allowed) {
            algorithm = alg;
            this.keySize = keySize;
            this.blockLength = blockLength;
            this.allowed = allowed;
            this.ivSize = ivSize;
            explicitIv = true;
        }
        /**
         * For ciphers without an explicit IV; the IV size is set equal to keySize.
         */
        BulkCipher(String alg, int keySize, int blockLength, boolean allowed) {
            algorithm = alg;
            this.keySize = keySize;
            this.blockLength = blockLength;
            this.allowed = allowed;
            ivSize = keySize;
            explicitIv = false;
        }
        /**
         * Delegates to PaddedCipher.create, passing this cipher's description along with the key
         * and iv as given.
         */
        PaddedCipher createCipher(ProtocolVersion v, byte[] key, byte[] iv, boolean isEncrypt) throws NoSuchAlgorithmException {
            return PaddedCipher.create(v, this, key, iv, isEncrypt);
        }
        // decodes an entry of the obfuscated string table
        private static String fromXorString(String str) {
            // Each character is XORed with a mask chosen by its index modulo 5, e.g. index 7 gives
            // 7 % 5 = 2 and mask 14; XOR is its own inverse, so running the method on its output
            // gives back the input. The result is interned, so equal strings share one instance.
            char[] toxor = str.toCharArray();
            int alength = toxor.length;
            for (int i = 0; i < alength; i++) {
                switch (i % 5) {
                    case 0: toxor[i] = (char)(120 ^ toxor[i]); break;
                    case 1: toxor[i] = (char)(33 ^ toxor[i]); break;
                    case 2: toxor[i] = (char)(14 ^ toxor[i]); break;
                    case 3: toxor[i] = (char)(29 ^ toxor[i]); break;
                    default: toxor[i] = (char)(112 ^ toxor[i]); break;
                }
            }
            return new String(toxor).intern();
        }
        /**
         * Cache of probe results shared by all BulkCipher instances; touched only inside
         * checkAvailable, which holds the class lock.
         */
        private static final Map availability = new HashMap(8);
        final String algorithm;
        final int keySize;
        final int ivSize;
        final int blockLength;
        final boolean allowed;
        final boolean explicitIv;
        /**
         * Built during BulkCipher's class initialization: entry 0 names the algorithm for the
         * policy query, entry 1 is compared with algorithm, and entry 2 supplies the probe bytes.
         */
        private final static String[] CIPHER_STRINGS = new String[] { fromXorString(""), fromXorString(""), fromXorString("") }
;
    }
    /**
     * Holds a name and a strength flag; CipherSuite stores it as keyExchange, and a false isStrong
     * keeps the suite disabled.
     */
    static final class MacAlgorithm
    {
        @Override
        public String toString() {
            return name;
        }
        MacAlgorithm(String name, boolean isStrong) {
            this.name = name;
            this.isStrong = isStrong;
        }
        final boolean isStrong;
        final String name;
    }
    /**
     * Immutable record of a name and three lengths; the CipherSuite constructor picks one of the
     * SPEC constants as macSpec from the ending of the suite name.
     */
    static final class CipherSpec
    {
        /**
         * Each call builds a new CipherSpecEngine from this spec, the protocol version and the
         * given secret.
         */
        CipherSpecEngine createEngine(ProtocolVersion v, byte[] secret) throws NoSuchAlgorithmException {
            return new CipherSpecEngine(this, v, secret);
        }
        @Override
        public String toString() {
            return name;
        }
        CipherSpec(String name, int keyLength, int blockSize, int macLength) {
            this.name = name;
            this.keyLength = keyLength;
            this.blockSize = blockSize;
            this.macLength = macLength;
        }
        final String name;
        final int keyLength;
        final int blockSize;
        final int macLength;
    }
    static final int KEY_TYPE_DEFAULT = 1;
    static final int MAX_SIZE = 300;
    /**
     * Read once when the class initializes, so later changes to strict mode do not alter which
     * suites were enabled, though forName queries it afresh for its message.
     */
    private static final boolean strictMode = StrictMode.isEnabled();
    static final boolean ENABLED = false;
    /**
     * Map from Integer id to suite, holding every registered entry, enabled or not, including
     * placeholders from registerCode.
     */
    private static final Map BY_ID = new HashMap();
    /**
     * Map from name to suite, holding only suites enabled at registration; forName and values read
     * only this map.
     */
    private static final Map BY_NAME = new HashMap();
    /**
     * The suite name must end with one of four suffixes from SUITE_STRINGS, otherwise construction
     * fails with IllegalArgumentException; the last two suffixes share SPEC_SHARED_SUFFIX.
     */
    private CipherSuite(String nm, int id, int pri, MacAlgorithm keyExchange, BulkCipher cipher, boolean restrict, boolean export) {
        name = nm;
        this.id = id;
        priority = pri;
        this.keyExchange = keyExchange;
        bulkCipher = cipher;
        usesExplicitIv = cipher.explicitIv;
        if (nm.endsWith(SUITE_STRINGS[5])) {
            macSpec = SPEC_FIRST_SUFFIX;
        }
        else if (nm.endsWith(SUITE_STRINGS[8])) {
            macSpec = SPEC_SECOND_SUFFIX;
        }
        else if (nm.endsWith(SUITE_STRINGS[6])) {
            macSpec = SPEC_SHARED_SUFFIX;
        }
        else if (nm.endsWith(SUITE_STRINGS[9])) {
            macSpec = SPEC_SHARED_SUFFIX;
        }
        else {
            throw new IllegalArgumentException(SUITE_STRINGS[7] + nm);
        }
        // enabled is the AND of restrict, the key exchange's isStrong and the cipher's allowed
        // flag; under strict mode export must also be true, so a suite registered with export
        // false, such as id 4, is disabled there while id 47 can stay enabled.
        boolean oe = restrict;
        oe &= keyExchange.isStrong;
        oe &= cipher.allowed;
        if (strictMode) {
            oe &= export;
        }
        enabled = oe;
    }
    /**
     * Placeholder for a code with no algorithm definition: disabled, priority 0, and all algorithm
     * fields null.
     */
    private CipherSuite(String nm, int id) {
        name = nm;
        this.id = id;
        enabled = false;
        priority = 0;
        keyExchange = null;
        bulkCipher = null;
        macSpec = null;
        usesExplicitIv = false;
    }
    /**
     * The short-circuit matters here: placeholders have a null bulkCipher but are never enabled,
     * so isAvailable is never called on null.
     */
    boolean isUsable() {
        return enabled && bulkCipher.isAvailable();
    }
    /**
     * Protocol versions below MIN_ALL_CIPHERS reject suites using CIPHER_AES_128 or
     * CIPHER_AES_256; every other suite, placeholders included, passes.
     */
    boolean isAllowedBy(ProtocolVersion v) {
        if (v.version >= ProtocolVersion.MIN_ALL_CIPHERS.version) {
            return true;
        }
        if (bulkCipher == CIPHER_AES_128 || bulkCipher == CIPHER_AES_256) {
            return false;
        }
        return true;
    }
    /**
     * Subtracts this priority from the other's, giving descending order: comparing 950 against 830
     * yields 830 - 950 = -120, so the 950 suite sorts first. Registered priorities stay within 0
     * to 950, so the subtraction cannot overflow.
     */
    public int compareTo(Object o) {
        return ((CipherSuite)o).priority - priority;
    }
    @Override
    public String toString() {
        return name;
    }
    /**
     * Null input fails fast with IllegalArgumentException; a name that is unknown, or registered
     * but disabled, fails the same way because BY_NAME only holds enabled suites.
     */
    static CipherSuite forName(String s) {
        if (s == null) {
            throw new IllegalArgumentException(SUITE_STRINGS[2]);
        }
        // Names starting with SUITE_STRINGS[0] have their first three characters replaced by
        // SUITE_STRINGS[3] before lookup, so both spellings find the same entry.
        if (s.startsWith(SUITE_STRINGS[0])) {
            s = SUITE_STRINGS[3] + s.substring(3);
        }
        CipherSuite cs = (CipherSuite)BY_NAME.get(s);
        if (cs != null && cs.enabled) {
            return cs;
        }
        // Under strict mode, read at call time, the error message gets SUITE_STRINGS[4] appended.
        String debugStr = "";
        if (StrictMode.isEnabled()) {
            debugStr = SUITE_STRINGS[4];
        }
        throw new IllegalArgumentException(SUITE_STRINGS[1] + s + debugStr);
    }
    /**
     * Masks each argument to 0..255 so signed byte values work: forCode((byte)0xC0, 2) passes -64,
     * which becomes 192, giving id 192 << 8 | 2 = 49154.
     */
    static CipherSuite forCode(int highByte, int lowByte) {
        highByte &= 255;
        lowByte &= 255;
        int id = (highByte << 8) | lowByte;
        CipherSuite cs = (CipherSuite)BY_ID.get(new Integer(id));
        // An unknown id yields a fresh disabled placeholder named from the two bytes in unpadded
        // hex, e.g. bytes 0x12 and 0x05 give "12" and "5" around SUITE_STRINGS[12] and [13]; it is
        // not stored, so repeated calls return different objects.
        if (cs == null) {
            String hexId1 = Integer.toString(highByte, 16);
            String hexId2 = Integer.toString(lowByte, 16);
            String code = SUITE_STRINGS[12] + hexId1 + SUITE_STRINGS[13] + hexId2;
            cs = new CipherSuite(code, id);
        }
        return cs;
    }
    /**
     * Returns the map's live values view, so it holds only enabled suites, all added during class
     * initialization.
     */
    static Collection values() {
        return BY_NAME.values();
    }
    /**
     * Called only from the static initializer, in the order listed; a repeated id aborts class
     * initialization with a RuntimeException naming the id and suite.
     */
    private static void register(String algName, int cipherId, int priority, MacAlgorithm keyExchange, BulkCipher cipher, boolean restrict, boolean export) {
        CipherSuite cs = new CipherSuite(algName, cipherId, priority, keyExchange, cipher, restrict, export);
        if (BY_ID.put(new Integer(cipherId), cs) != null)
            throw new RuntimeException(SUITE_STRINGS[10] + cipherId + SUITE_STRINGS[11] + algName);
        // Disabled suites stay reachable by code through forCode but not by name.
        if (cs.enabled)
            BY_NAME.put(algName, cs);
    }
    /**
     * Id-only entries for codes that have names but no algorithms; they share the duplicate check
     * with register, so an id must not appear in both.
     */
    private static void registerCode(String algName, int cipher) {
        CipherSuite cs = new CipherSuite(algName, cipher);
        if (BY_ID.put(new Integer(cipher), cs) != null)
            throw new RuntimeException(SUITE_STRINGS[10] + cipher + SUITE_STRINGS[11] + algName);
    }
    /**
     * Declared above the static block so its initializer runs first; the constructor, forName,
     * forCode and register all index into it.
     */
    private final static String[] SUITE_STRINGS = new String[] { 
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), 
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
        }
;
    /**
     * Both are assigned at the end of the static block from forCode, so they refer to the
     * registered entries for ids 0 and 255.
     */
    static final CipherSuite NULL_SUITE;
    static final CipherSuite RENEGOTIATION_SCSV;
    final String name;
    final int id;
    final int priority;
    final MacAlgorithm keyExchange;
    final BulkCipher bulkCipher;
    final boolean usesExplicitIv;
    final CipherSpec macSpec;
    final boolean enabled;

    static {
        // The first two entries pass restrict false, so they are never enabled and live only in
        // BY_ID. Ids must be unique across all register and registerCode calls.
        register(fromXorChars(toXorChars("")), 0, 1, EXCHANGE_NULL, CIPHER_NULL, false, false);
        register(fromXorChars(toXorChars("")), 255, 2, EXCHANGE_NULL, CIPHER_NULL, false, false);
        register(fromXorChars(toXorChars("")), 4, 950, EXCHANGE_RSA, CIPHER_RC4_128, true, false);
        register(fromXorChars(toXorChars("")), 5, 940, EXCHANGE_RSA, CIPHER_RC4_128, true, false);
        register(fromXorChars(toXorChars("")), 47, 830, EXCHANGE_RSA, CIPHER_AES_128, true, true);
        register(fromXorChars(toXorChars("")), 53, 828, EXCHANGE_RSA, CIPHER_AES_256, true, true);
        register(fromXorChars(toXorChars("")), 51, 825, EXCHANGE_DHE_RSA, CIPHER_AES_128, true, true);
        register(fromXorChars(toXorChars("")), 57, 823, EXCHANGE_DHE_RSA, CIPHER_AES_256, true, true);
        register(fromXorChars(toXorChars("")), 50, 820, EXCHANGE_DHE_DSS, CIPHER_AES_128, true, true);
        register(fromXorChars(toXorChars("")), 56, 818, EXCHANGE_DHE_DSS, CIPHER_AES_256, true, true);
        register(fromXorChars(toXorChars("")), 10, 650, EXCHANGE_RSA, CIPHER_3DES, true, true);
        register(fromXorChars(toXorChars("")), 65279, 645, EXCHANGE_RSA, CIPHER_3DES, true, true);
        register(fromXorChars(toXorChars("")), 22, 640, EXCHANGE_DHE_RSA, CIPHER_3DES, true, true);
        register(fromXorChars(toXorChars("")), 19, 630, EXCHANGE_DHE_DSS, CIPHER_3DES, true, true);
        register(fromXorChars(toXorChars("")), 102, 600, EXCHANGE_DHE_DSS, CIPHER_RC4_128, true, false);
        register(fromXorChars(toXorChars("")), 9, 550, EXCHANGE_RSA, CIPHER_DES, true, false);
        register(fromXorChars(toXorChars("")), 65278, 545, EXCHANGE_RSA, CIPHER_DES, true, false);
        register(fromXorChars(toXorChars("")), 21, 540, EXCHANGE_DHE_RSA, CIPHER_DES, true, false);
        register(fromXorChars(toXorChars("")), 18, 530, EXCHANGE_DHE_DSS, CIPHER_DES, true, false);
        register(fromXorChars(toXorChars("")), 3, 350, EXCHANGE_RSA_EXPORT, CIPHER_RC4_40, true, false);
        register(fromXorChars(toXorChars("")), 8, 340, EXCHANGE_RSA_EXPORT, CIPHER_DES_40, true, false);
        register(fromXorChars(toXorChars("")), 6, 337, EXCHANGE_RSA_EXPORT, CIPHER_RC2_40, true, false);
        register(fromXorChars(toXorChars("")), 20, 335, EXCHANGE_DHE_RSA, CIPHER_DES_40, true, false);
        register(fromXorChars(toXorChars("")), 17, 330, EXCHANGE_DHE_DSS, CIPHER_DES_40, true, false);
        register(fromXorChars(toXorChars("")), 32, 100, EXCHANGE_KRB5, CIPHER_RC4_128, true, false);
        register(fromXorChars(toXorChars("")), 36, 90, EXCHANGE_KRB5, CIPHER_RC4_128, true, false);
        register(fromXorChars(toXorChars("")), 31, 80, EXCHANGE_KRB5, CIPHER_3DES, true, false);
        register(fromXorChars(toXorChars("")), 35, 75, EXCHANGE_KRB5, CIPHER_3DES, true, false);
        register(fromXorChars(toXorChars("")), 30, 70, EXCHANGE_KRB5, CIPHER_DES, true, false);
        register(fromXorChars(toXorChars("")), 34, 65, EXCHANGE_KRB5, CIPHER_DES, true, false);
        register(fromXorChars(toXorChars("")), 40, 60, EXCHANGE_KRB5_EXPORT, CIPHER_RC4_40, true, false);
        register(fromXorChars(toXorChars("")), 43, 50, EXCHANGE_KRB5_EXPORT, CIPHER_RC4_40, true, false);
        register(fromXorChars(toXorChars("")), 38, 40, EXCHANGE_KRB5_EXPORT, CIPHER_DES_40, true, false);
        register(fromXorChars(toXorChars("")), 41, 30, EXCHANGE_KRB5_EXPORT, CIPHER_DES_40, true, false);
        register(fromXorChars(toXorChars("")), 1, 250, EXCHANGE_RSA, CIPHER_NULL, true, false);
        register(fromXorChars(toXorChars("")), 2, 240, EXCHANGE_RSA, CIPHER_NULL, true, false);
        register(fromXorChars(toXorChars("")), 52, 190, EXCHANGE_DH_ANON, CIPHER_AES_128, true, true);
        register(fromXorChars(toXorChars("")), 58, 185, EXCHANGE_DH_ANON, CIPHER_AES_256, true, true);
        register(fromXorChars(toXorChars("")), 24, 182, EXCHANGE_DH_ANON, CIPHER_RC4_128, true, false);
        register(fromXorChars(toXorChars("")), 27, 180, EXCHANGE_DH_ANON, CIPHER_3DES, true, true);
        register(fromXorChars(toXorChars("")), 26, 150, EXCHANGE_DH_ANON, CIPHER_DES, true, false);
        register(fromXorChars(toXorChars("")), 23, 130, EXCHANGE_DH_ANON, CIPHER_RC4_40, true, false);
        register(fromXorChars(toXorChars("")), 25, 120, EXCHANGE_DH_ANON, CIPHER_DES_40, true, false);
        // These codes get stored placeholder suites, so forCode returns the same registered
        // instance for them instead of a new one per call.
        registerCode(fromXorChars(toXorChars("")), 7);
        registerCode(fromXorChars(toXorChars("")), 11);
        registerCode(fromXorChars(toXorChars("")), 12);
        registerCode(fromXorChars(toXorChars("")), 13);
        registerCode(fromXorChars(toXorChars("")), 14);
        registerCode(fromXorChars(toXorChars("")), 15);
        registerCode(fromXorChars(toXorChars("")), 16);
        registerCode(fromXorChars(toXorChars("")), 28);
        registerCode(fromXorChars(toXorChars("")), 29);
        registerCode(fromXorChars(toXorChars("")), 98);
        registerCode(fromXorChars(toXorChars("")), 99);
        registerCode(fromXorChars(toXorChars("")), 100);
        registerCode(fromXorChars(toXorChars("")), 101);
        registerCode(fromXorChars(toXorChars("")), 65504);
        registerCode(fromXorChars(toXorChars("")), 65505);
        registerCode(fromXorChars(toXorChars("")), 33);
        registerCode(fromXorChars(toXorChars("")), 37);
        registerCode(fromXorChars(toXorChars("")), 39);
        registerCode(fromXorChars(toXorChars("")), 42);
        // Must follow the registrations: before them forCode would return unstored placeholders,
        // not the registered entries for ids 0 and 255.
        NULL_SUITE = forCode(0, 0);
        RENEGOTIATION_SCSV = forCode(0, 255);
    }

    // first step of decoding an obfuscated string: single-character strings get their character flipped
    private static char[] toXorChars(String str) {
        // toCharArray returns a new array, so fromXorChars can change it in place without touching
        // the literal.
        char[] toxor = str.toCharArray();

        // Only one-character strings get this extra 0x18 mask; combined with the index-0 mask in
        // fromXorChars, a single character is XORed with 0x18 ^ 9 = 0x11 in total.
        if (toxor.length == 1) {
        	toxor[0] ^= 0x18;
        }

        return toxor;
    }
    // second step of decoding an obfuscated string
    private static String fromXorChars(char[] chars) {
        // Works like BulkCipher's helper but with a different five-value mask cycle; index 1 uses
        // 5*2, i.e. 10.
        int alength = chars.length;
        for (int i = 0; i < alength; i++) {
            switch (i % 5) {
                case 0: chars[i] = (char)(9 ^ chars[i]); break;
                case 1: chars[i] = (char)(5*2 ^ chars[i]); break;
                case 2: chars[i] = (char)(111 ^ chars[i]); break;
                case 3: chars[i] = (char)(105 ^ chars[i]); break;
                default: chars[i] = (char)(24 ^ chars[i]); break;
            }
        }
        // Interning lets equal names share one instance across the registry.
        return new String(chars).intern();
    }
}
