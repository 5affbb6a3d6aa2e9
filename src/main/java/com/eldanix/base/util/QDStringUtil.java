package com.eldanix.base.util;

/**
 * Number parsing that gives a default instead of throwing on null or malformed text.
 */
public class QDStringUtil {
    public static int strToInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long strToLong(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A department level; when unreadable 99, the "no level" value of AppUtil.parseLevelMap.
     */
    public static int strToLevel(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 99;
        }
    }
}
