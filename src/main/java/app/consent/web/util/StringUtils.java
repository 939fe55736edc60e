package app.consent.web.util;

/**
 * String checks shared by the consent code.
 */
public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Turns a URL into one safe folder name: every character other than a letter, a digit, '.', '-' or '_'
     * becomes '_'. For example, https://cdn.example/a/b.json gives https___cdn.example_a_b.json.
     */
    public static String toFolderName(String url) {
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
