/*
 * Rejects SSL socket factories, server socket factories and engines whose supported cipher suite
 * names include any name outside a fixed set. The three public checkCipherSuites overloads each
 * pass the supported suites to checkSuites and throw a RuntimeException when it returns false.
 * checkSuites upper-cases each name, tests it against exportSuites, and stores the verdict in
 * resultCache keyed by the list of names, so a later call with the same list skips the scan. All
 * messages, the debug option name and every set entry come from the strings table, which the
 * static initializer fills before debug, exportSuites and resultCache are assigned.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

//
// Verifies that the supported cipher suites of a socket factory,
// server socket factory or engine all come from a known set.
// 
public class ExportControl {
    // debug logger

    private static final Debug debug;

    /**
     * Prints to standard output only when a Debug instance was obtained and Debug.isOn accepts the
     * option held in strings[1]; with a null debug nothing is printed, so every caller may log
     * unconditionally.
     */
    private static void log(String msg) {
        // The null check comes first, so Debug.isOn is never reached when no Debug instance was
        // obtained at class load.
        if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(msg);
        }
    }

    // known cipher suites
    private final static HashSet exportSuites;
   
    // cache of check results, keyed by the list of suites
    // lock on class when updating
    private static Hashtable resultCache;

    /**
     * Returns true when every supported suite is in exportSuites and false when at least one is
     * not, caching the verdict per distinct list. It reads exportSuites and resultCache, so it
     * relies on the static initializer having completed.
     */
    private static final boolean checkSuites(String[] suites) {
	// Starts as true and is only ever set to false, so one unknown suite is enough to fail the
	// whole list.
	boolean isExport = true;
        // This entry message is printed even for the null and empty cases handled next.
        log(strings[10]);

        // null or no suites, no need to check
        if ((suites == null) || (suites.length == 0)) {
	  // A null or empty list passes without being scanned or cached, so no empty key ever reaches
	  // resultCache.
	  return true;
        }
        // Arrays.asList gives a List whose equals and hashCode compare element by element and in
        // order. Two arrays holding the same names in the same order therefore hit the same cache
        // entry, while the same names in another order produce a second entry.
        List key = Arrays.asList(suites);
        // A missing key yields null; a stored value is never null, because only Boolean.TRUE or
        // Boolean.FALSE is put.
        Boolean result = (Boolean)resultCache.get(key);
        // if null, key not yet calculated
 
        if (result == null) { 
          // Marks a cache miss before the full scan.
          log(strings[6]);
          // The loop does not stop at the first unknown suite, so every unknown name gets its own
          // log line. For {"A","B","C"} with only "B" unknown, one line is logged for "B" and the
          // result is false.
          for (int i = 0; i < suites.length; i++) {
            // Each name is upper-cased before the lookup, so "ssl_x" and "SSL_X" are treated
            // alike, and the set entries must be stored in upper case to match. A null element
            // throws NullPointerException here, before anything is cached.
            if (! exportSuites.contains(suites[i].toUpperCase())) {
              // unknown suite, every one is logged
              log(strings[11] + suites[i]);
              // Set to false but scanning continues, so the remaining unknown names are still
              // logged.
              isExport = false;
            }
          }
 
          // use class lock to protect putting in shared cache
 
          synchronized (ExportControl.class) {
            // Hashtable operations are already synchronized, and the class lock here adds nothing
            // beyond that. Two threads that miss on the same key both scan and both put the same
            // value, since the verdict depends only on exportSuites.
            resultCache.put(key, isExport ? Boolean.TRUE : Boolean.FALSE);
          }
          // Message built from strings[7] and strings[4], with strings[8] inserted between them
          // only when the check failed.
          log(strings[7] + (isExport ? "" : strings[8]) + strings[4]);
        } 
        else { // previously calculated
          // Reuses the cached verdict without touching exportSuites.
          isExport = result.booleanValue();
          // Same layout as the miss message, but with strings[9] and strings[5], and strings[8]
          // again inserted only on failure.
          log(strings[9] + (isExport ? "" : strings[8]) + strings[5]);
        }
        // True covers three cases: a null list, an empty list, or a list in which every name was
        // found.
        return isExport; 
    }

    /**
     * Throws RuntimeException with message strings[2] when the factory advertises any unknown
     * suite; returns normally otherwise. A null factory throws NullPointerException at the
     * getSupportedCipherSuites call.
     */
    public static final void checkCipherSuites(SSLSocketFactory sf) {
    if (!checkSuites(sf.getSupportedCipherSuites())) {
      throw new RuntimeException(strings[2]);
    }
  }
 
  /**
   * Server-side counterpart; the failure message is strings[0].
   */
  public static final void checkCipherSuites(SSLServerSocketFactory sf) {
    if (!checkSuites(sf.getSupportedCipherSuites())) {
      throw new RuntimeException(strings[0]);
    }
  }

  /**
   * Engine counterpart; the failure message is strings[3]. Like the other two overloads, it checks
   * what the engine supports, not what is currently enabled.
   */
  public static final void checkCipherSuites(SSLEngine sslEng) {
    if (!checkSuites(sslEng.getSupportedCipherSuites())) {
      throw new RuntimeException(strings[3]);
    }
  }

  // second stage: xor every char with a key cycling over five values
  private static String decodeString(char[] obf) {
        // Second decoding stage: each char is XORed with a key chosen by its index modulo 5,
        // cycling through 76, 25, 63, 105 and 121. For example, index 7 gives 7 % 5 = 2, so that
        // char is XORed with 63. The argument array is changed in place and then copied into the
        // returned String.
        int i = 0;
        while (i < obf.length) {
            int key;
            // The key depends only on the position, so the same input always decodes to the same
            // output.
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 105;
                    break;
                // Index remainder 4 falls to default, so key is definitely assigned before it is
                // used below.
                default:
                    key = 121;
            }
            // XOR of two values below 65536 stays within char range, so the cast loses nothing.
            obf[i] = (char) (obf[i] ^ key);
            i++;
        }
        // intern makes equal results share one String instance across the table.
        return new String(obf).intern();
  }

    // first stage: a single char is xored with 'y', other input is left as is
    private static char[] decodeChars(String str) {
        // First decoding stage. toCharArray returns a fresh array, so decodeString can modify it
        // without affecting str.
        char[] ch = str.toCharArray();
        // Only a one-char input is changed here; any other length is passed through untouched for
        // decodeString to handle.
        if (ch.length != 1) {
            return ch;
        }
        // 'y' is 121. A single char is therefore XORed with 121 here and then with 76 in
        // decodeString, because it sits at index 0.
        ch[0] = (char) (ch[0] ^ 'y');
        return ch;
    }

    /**
     * This initializer appears before the static block, so the array exists when the block fills
     * it. Moving the block above this line would make it write into a null array. Slots 0 to 11
     * hold messages and the debug option, and the slots used by exportSuites start at 12.
     */
    private static final String[] strings = new String[150];

    static {
        // Each group of four lines decodes one literal through decodeChars and then decodeString
        // and stores the result at index i. Indices run from 0 to 149 in order, so every slot is
        // filled before any field below reads from the table.
        String[] s = strings;
        String o;
        int i;
        o = decodeString(decodeChars(""));
        i = 0;
        // Slot 0 is the failure message for server socket factories.
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 1;
        // Slot 1 is the option name that log passes to Debug.isOn.
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 2;
        // Slots 2 and 3 are the failure messages for socket factories and engines.
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 3;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 4;
        // Slots 4 to 11 are pieces of the checkSuites log messages: 4, 7 and 8 for a cache miss, 5
        // and 9 for a cache hit, 6 on a miss, 10 on entry and 11 as the prefix for an unknown
        // suite.
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 5;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 6;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 7;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 8;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 9;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 10;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 11;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 12;
        // From slot 12 onward, entries are consumed only by the exportSuites list below.
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 13;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 14;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 15;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 16;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 17;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 18;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 19;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 20;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 21;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 22;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 23;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 24;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 25;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 26;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 27;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 28;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 29;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 30;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 31;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 32;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 33;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 34;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 35;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 36;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 37;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 38;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 39;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 40;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 41;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 42;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 43;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 44;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 45;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 46;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 47;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 48;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 49;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 50;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 51;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 52;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 53;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 54;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 55;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 56;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 57;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 58;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 59;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 60;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 61;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 62;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 63;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 64;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 65;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 66;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 67;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 68;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 69;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 70;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 71;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 72;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 73;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 74;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 75;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 76;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 77;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 78;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 79;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 80;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 81;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 82;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 83;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 84;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 85;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 86;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 87;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 88;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 89;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 90;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 91;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 92;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 93;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 94;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 95;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 96;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 97;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 98;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 99;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 100;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 101;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 102;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 103;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 104;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 105;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 106;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 107;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 108;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 109;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 110;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 111;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 112;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 113;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 114;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 115;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 116;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 117;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 118;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 119;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 120;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 121;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 122;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 123;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 124;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 125;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 126;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 127;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 128;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 129;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 130;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 131;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 132;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 133;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 134;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 135;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 136;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 137;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 138;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 139;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 140;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 141;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 142;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 143;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 144;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 145;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 146;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 147;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        i = 148;
        s[i] = o;
        s = strings;
        o = decodeString(decodeChars(""));
        // Last slot of the 150-element table; an index past this would throw
        // ArrayIndexOutOfBoundsException.
        i = 149;
        s[i] = o;
      // Assigned after the table is filled. log tolerates a null result, so checks still run when
      // no debug instance is available.
      debug = Debug.getInstance(decodeString(decodeChars("")));
      // The set is built from slots 12 and above, listed in an interleaved order that does not
      // affect a HashSet. Duplicate decoded values would collapse into one entry, and membership
      // is by exact string equality against the upper-cased suite names.
      exportSuites = new HashSet(Arrays.asList(new String[]{strings[54],strings[28],strings[140],strings[114],strings[88],strings[62],
                      strings[36],strings[148],strings[122],strings[96],strings[70],
                      strings[44],strings[18],strings[130],strings[104],strings[78],
                      strings[52],strings[26],strings[138],strings[112],strings[86],
                      strings[60],strings[34],strings[146],strings[120],strings[94],
                      strings[68],strings[42],strings[16],strings[128],strings[102],
                      strings[76],strings[50],strings[24],strings[136],strings[110],
                      strings[84],strings[58],strings[32],strings[144],strings[118],
                      strings[92],strings[66],strings[40],strings[14],strings[126],
                      strings[100],strings[74],strings[48],strings[22],strings[134],
                      strings[108],strings[82],strings[56],strings[30],strings[142],
                      strings[116],strings[90],strings[64],strings[38],strings[12],
                      strings[124],strings[98],strings[72],strings[46],strings[20],
                      strings[132],strings[106],strings[80],strings[55],strings[29],
                      strings[141],strings[115],strings[89],strings[63],strings[37],
                      strings[149],strings[123],strings[97],strings[71],strings[45],
                      strings[19],strings[131],strings[105],strings[79],strings[53],
                      strings[27],strings[139],strings[113],strings[87],strings[61],
                      strings[35],strings[147],strings[121],strings[95],strings[69],
                      strings[43],strings[17],strings[129],strings[103],strings[77],
                      strings[51],strings[25],strings[137],strings[111],strings[85],
                      strings[59],strings[33],strings[145],strings[119],strings[93],
                      strings[67],strings[41],strings[15],strings[127],strings[101],
                      strings[75],strings[49],strings[23],strings[135],strings[109],
                      strings[83],strings[57],strings[31],strings[143],strings[117],
                      strings[91],strings[65],strings[39],strings[13],strings[125],
                      strings[99],strings[73],strings[47],strings[21],strings[133],
                      strings[107],strings[81]}));
      // Initial capacity 5 is only a starting size; the Hashtable grows with each distinct suite
      // list checked and is never cleared.
      resultCache = new Hashtable(5);
  }
}
