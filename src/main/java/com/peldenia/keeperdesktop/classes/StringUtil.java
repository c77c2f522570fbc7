package com.peldenia.keeperdesktop.classes;

/**
 * String helpers used across the client: blank checks, dotted version numbers, and HTML wrapping
 * and escaping for Swing labels and the HTML export.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, empty, or whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Compares dotted versions part by part as numbers, so "10.10" is above "10.9". A missing part
     * counts as 0 ("10.3" equals "10.3.0"), and only the leading digits of a part count ("0_292" is
     * 0). Returns less than, equal to or greater than 0, like compareTo.
     */
    public static int versionCompare(String v1, String v2) {
        // split drops trailing empty parts, so "10.3." reads as "10.3". A null version throws
        // NullPointerException.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Parts are longs, so parts above the int range still compare. A digit run too long
            // for a long throws NumberFormatException.
            int cmp = Long.compare(versionPart(parts1, i), versionPart(parts2, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String part = parts[i].trim();
        int end = 0;
        // isDigit also accepts non-ASCII digits, and parseLong reads those too.
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /**
     * Keeps the first parts of a dotted version: ("1.8.0_292", 2) gives "1.8". A version with no
     * more parts than that is returned as it is.
     */
    public static String versionTruncateRight(String version, int parts) {
        // A parts value of 0 or less still keeps the first part. "1.8." with 2 parts is returned
        // unchanged, because split drops its trailing empty part.
        String[] split = version.split("\\.");
        if (split.length <= parts) {
            return version;
        }
        StringBuilder sb = new StringBuilder(split[0]);
        for (int i = 1; i < parts; i++) {
            sb.append('.').append(split[i]);
        }
        return sb.toString();
    }

    public static String wrapWithHtml(String s) {
        // Nothing is escaped here, so s is taken as markup. User text has to go through htmlescape
        // first.
        return "<html>" + s + "</html>";
    }

    /**
     * The body is fixed at the given width in pixels, so a Swing label wraps long text instead of
     * growing.
     */
    public static String wrapWithFixedWidthHtml(String s, int width) {
        return wrapWithHtml("<body style='width: " + width + "px'>" + s + "</body>");
    }

    /**
     * Escapes &amp;, &lt;, &gt;, " and ' for use in HTML text and attribute values; null gives an
     * empty string.
     */
    public static String htmlescape(String s) {
        if (s == null) {
            return "";
        }
        // Sized for the usual case where nothing needs escaping. The builder grows as needed.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
