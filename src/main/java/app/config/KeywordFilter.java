/*
 * Matches a file name against a mutable static keyword list, case-insensitively and as a
 * substring. Callers pass the result to ConfigManager.getCacheDirPath to pick a cache directory.
 */
package app.config;

import java.util.ArrayList;

public final class KeywordFilter {

    public static ArrayList<String> keywords;

    static {
        keywords = new ArrayList<>();
        keywords.add("vpn");
    }

    public static boolean containsKeyword(String fileName) {
        for (String keyword : keywords) {
            if (fileName.toLowerCase().contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

}
