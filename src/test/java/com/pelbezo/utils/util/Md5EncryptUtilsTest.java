/*
 * Checks md5Encrypt against the known MD5 of "abc", written as lowercase hex.
 */
package com.pelbezo.utils.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Md5EncryptUtilsTest {

  @Test
  void md5EncryptIsLowerCaseHex() {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5EncryptUtils.md5Encrypt("abc"));
  }
}
