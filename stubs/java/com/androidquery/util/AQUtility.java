package com.androidquery.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for android-query's AQUtility (the served jar keeps getMD5Hex private): names a file
 * after a text the way android-query does.
 */
public class AQUtility {

    /** The MD5 of the text's bytes as a base-36 number, a name fit for a file. */
    public static String getMD5Hex(String str) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes());
            return new BigInteger(md5).abs().toString(36);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
