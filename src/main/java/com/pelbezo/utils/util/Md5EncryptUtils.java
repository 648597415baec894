/*
 * Returns the MD5 digest of a string as lowercase hexadecimal text.
 */
package com.pelbezo.utils.util;

import org.apache.commons.codec.digest.DigestUtils;

public class Md5EncryptUtils {

    public static String md5Encrypt(String str) {
        return DigestUtils.md5Hex(str);
    }
}
