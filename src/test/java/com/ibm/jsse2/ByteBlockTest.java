package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class ByteBlockTest {

    @Test
    void randomBlocksDiffer() {
        SecureRandom random = new SecureRandom();
        ByteBlock a = new ByteBlock(true, random);
        ByteBlock b = new ByteBlock(true, random);
        assertEquals(32, a.length());
        assertNotEquals(a, b);
        assertEquals(0, new ByteBlock(false, random).length());
    }

    @Test
    void wrapsAnArrayAndComparesByContent() {
        byte[] bytes = { 1, (byte) 255, 7 };
        ByteBlock block = new ByteBlock(bytes);
        assertNotSame(bytes, block.copyBytes());
        assertArrayEquals(bytes, block.copyBytes());

        ByteBlock same = new ByteBlock(new byte[] { 1, (byte) 255, 7 });
        assertEquals(block, same);
        assertEquals(block.hashCode(), same.hashCode());
        assertNotEquals(block, new ByteBlock(new byte[] { 1, (byte) 255 }));
        assertNotEquals(block, new ByteBlock(new byte[] { 1, (byte) 255, 8 }));
        assertFalse(block.equals(bytes));
        // the separator is a hidden string, empty here
        assertEquals("{12557}", block.toString());
    }
}
