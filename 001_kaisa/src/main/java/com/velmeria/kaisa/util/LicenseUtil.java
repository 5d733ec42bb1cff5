/*
 * Creates random session ids and recognizes the fixed invalid-session marker.
 */
package com.velmeria.kaisa.util;

import java.util.UUID;

public class LicenseUtil {
    public static final String invalidUserSessionId = "CODE_INVALID";

    public static boolean sessionIdIsInvalid(String code) {
        return code != null && code.equals(invalidUserSessionId);
    }

    public static String generateActiveSessionId() {
        // Two UUIDs and an underscore make 73 characters, so the 300-character cap never cuts the
        // result.
        String result = UUID.randomUUID().toString() + "_" + UUID.randomUUID().toString();
        return result.substring(0, Math.min(result.length(), 300));
    }
}
