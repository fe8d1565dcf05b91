package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CipherSuiteTest {

    @Test
    void forCodeFindsRegisteredSuitesAndMakesPlaceholders() {
        CipherSuite aes = CipherSuite.forCode(0, 0x2f);
        assertEquals(0x2f, aes.id);
        assertEquals(830, aes.priority);
        assertSame(CipherSuite.CIPHER_AES_128, aes.bulkCipher);
        assertSame(aes, CipherSuite.forCode(0, 0x2f));

        CipherSuite unknown = CipherSuite.forCode(0x13, 0x01);
        assertEquals(0x1301, unknown.id);
        assertFalse(unknown.enabled);
        assertNull(unknown.bulkCipher);
        assertNotSame(unknown, CipherSuite.forCode(0x13, 0x01));

        assertEquals(0, CipherSuite.NULL_SUITE.id);
        assertEquals(0xff, CipherSuite.RENEGOTIATION_SCSV.id);
        assertFalse(CipherSuite.NULL_SUITE.enabled);
    }

    @Test
    void valuesHoldEnabledSuitesOnly() {
        assertFalse(CipherSuite.values().isEmpty());
        for (Object o : CipherSuite.values()) {
            assertTrue(((CipherSuite) o).enabled);
        }
    }

    @Test
    void forNameRefusesNullAndUnknownNames() {
        assertThrows(IllegalArgumentException.class, () -> CipherSuite.forName(null));
        assertThrows(IllegalArgumentException.class, () -> CipherSuite.forName("TLS_NO_SUCH_SUITE"));
    }

    @Test
    void aesNeedsAtLeastMinAllCiphers() {
        CipherSuite aes128 = CipherSuite.forCode(0, 0x2f);
        CipherSuite aes256 = CipherSuite.forCode(0, 0x35);
        CipherSuite tripleDes = CipherSuite.forCode(0, 0x0a);
        assertFalse(aes128.isAllowedBy(ProtocolVersion.SSL30));
        assertFalse(aes256.isAllowedBy(ProtocolVersion.SSL30));
        assertTrue(tripleDes.isAllowedBy(ProtocolVersion.SSL30));
        assertTrue(aes128.isAllowedBy(ProtocolVersion.MIN_ALL_CIPHERS));
        assertTrue(aes256.isAllowedBy(ProtocolVersion.TLS12));
    }

    @Test
    void sortsByPriorityHighestFirst() {
        List<CipherSuite> suites = new ArrayList<>(Arrays.asList(
                CipherSuite.forCode(0, 0x0a), CipherSuite.forCode(0, 0x04), CipherSuite.forCode(0, 0x2f)));
        Collections.sort(suites);
        assertEquals(Arrays.asList(0x04, 0x2f, 0x0a), Arrays.asList(suites.get(0).id, suites.get(1).id, suites.get(2).id));
    }

    @Test
    void usableNeedsAnEnabledSuiteAndAnAvailableCipher() {
        assertTrue(CipherSuite.forCode(0, 0x2f).isUsable());
        // RSA_EXPORT is no strong key exchange: the suite is disabled
        assertFalse(CipherSuite.forCode(0, 0x03).isUsable());
        // AES-256 is enabled but its cipher can't be made
        assertTrue(CipherSuite.forCode(0, 0x35).enabled);
        assertFalse(CipherSuite.forCode(0, 0x35).isUsable());
    }

    @Test
    void bulkCiphersAreProbedAndCreated() throws Exception {
        assertSame(PaddedCipher.NULL_INSTANCE,
                CipherSuite.CIPHER_NULL.createCipher(ProtocolVersion.TLS10, new byte[0], null, true));
        for (CipherSuite.BulkCipher c : new CipherSuite.BulkCipher[] { CipherSuite.CIPHER_RC4_128,
                CipherSuite.CIPHER_RC4_40, CipherSuite.CIPHER_RC2_40, CipherSuite.CIPHER_DES_40 }) {
            assertThrows(NoSuchAlgorithmException.class,
                    () -> c.createCipher(ProtocolVersion.TLS10, new byte[c.keySize], new byte[8], true));
        }
        CipherSuite.BulkCipher notAllowed = new CipherSuite.BulkCipher("AES", 16, 16, 16, false);
        assertFalse(notAllowed.isAvailable());
        assertThrows(NoSuchAlgorithmException.class,
                () -> notAllowed.createCipher(ProtocolVersion.TLS10, new byte[16], new byte[16], true));
        assertTrue(CipherSuite.CIPHER_AES_128.isAvailable());
        // the probe makes the cipher; its transformation name reads empty
        assertFalse(CipherSuite.CIPHER_AES_256.isAvailable());
    }
}
