/*
 * Checks text against a shared, thread-safe word map by plain substring search, and reports the
 * matched words, their levels and masking strings.
 */
package com.eldanix.base.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sensitive-word list (word -> level, 1 = masked) filled by the IM service after
 * QDClient.getBadWord().
 */
public class QDBadWordUtil {
    public static Map<String, Integer> badWords = new ConcurrentHashMap<>();

    public static boolean isContainBadWord(String text) {
        return !getBadWord(text).isEmpty();
    }

    /**
     * The listed words found in the text.
     */
    public static Set<String> getBadWord(String text) {
        Set<String> found = new LinkedHashSet<>();
        // Each listed word is tested on its own, so overlapping words all match: with "ab" and
        // "abc" listed, "xabcx" yields both.
        for (String word : badWords.keySet()) {
            if (text.contains(word)) {
                found.add(word);
            }
        }
        return found;
    }

    public static int getLevel(String word) {
        Integer level = badWords.get(word);
        // Words not in the map get level 0.
        return level == null ? 0 : level;
    }

    public static String getReplaceChars(String ch, int count) {
        StringBuilder sb = new StringBuilder();
        // getReplaceChars("*", 3) gives "***"; a count of 0 or less gives an empty string.
        for (int i = 0; i < count; i++) {
            sb.append(ch);
        }
        return sb.toString();
    }
}
