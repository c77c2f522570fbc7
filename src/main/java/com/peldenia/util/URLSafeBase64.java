/*
 * Converts bytes to and from URL-safe Base64 text with Commons Codec.
 */
package com.peldenia.util;

import org.apache.commons.codec.binary.Base64;

public class URLSafeBase64 {
    public static byte[] decode(String encodedValue) {
        Base64 decoder = new Base64(0, null, true);
        return decoder.decode(encodedValue);
    }

    public static String encode(byte[] binaryValue) {
        // Length 0 means no line breaks, and true selects '-' and '_' without '=' padding.
        Base64 encoder = new Base64(0, null, true);
        return encoder.encodeAsString(binaryValue);
    }
}
