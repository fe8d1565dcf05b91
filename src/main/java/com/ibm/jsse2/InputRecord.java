package com.ibm.jsse2;

/**
 * Marks the record input streams.
 */
interface InputRecord {
}
