package com.fenvovio.treasurehunt.utils;

import java.util.List;

/**
 * Static string helpers used by the screens and DTOs.
 */
public class StringUtils {

    /** Separator of the per-index values kept in one string, as "a,b,c". */
    private static final String LIST_SEPARATOR = ",";

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * True for null, "" or "0" (surrounding blanks ignored), so callers may dereference the value
     * only when this returns false.
     */
    public static boolean isZero(String value) {
        return isEmpty(value) || "0".equals(value.trim());
    }

    /**
     * True for 0.
     */
    public static boolean isZero(int value) {
        return value == 0;
    }

    /**
     * Element at the index of a comma separated string, e.g. ("a,b,c", 1) gives "b". Null when
     * the string is empty or the index is out of range.
     */
    public static String getStringAtIndex(String values, int index) {
        if (isEmpty(values)) {
            return null;
        }
        String[] split = values.split(LIST_SEPARATOR);
        if (index < 0 || index >= split.length) {
            return null;
        }
        return split[index];
    }

    /**
     * Element at the index of the list; null when the list is null or the index is out of range.
     */
    public static String getStringAtIndex(List<String> values, int index) {
        if (values == null || index < 0 || index >= values.size()) {
            return null;
        }
        return values.get(index);
    }

    /**
     * Unescapes Java escape sequences: \" \' \\ \n \t \r \b \f and \\uXXXX. An unknown escape
     * keeps the character after the backslash.
     */
    public static String unescapeJavaString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) {
                sb.append(c);
                continue;
            }
            char next = value.charAt(++i);
            switch (next) {
            case 'n':
                sb.append('\n');
                break;
            case 't':
                sb.append('\t');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 'b':
                sb.append('\b');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'u':
                if (i + 4 < value.length()) {
                    try {
                        sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException e) {
                        // not a unicode escape: keep the 'u'
                    }
                }
                sb.append(next);
                break;
            default:
                // \" \' \\ and any other escaped character stand for themselves
                sb.append(next);
                break;
            }
        }
        return sb.toString();
    }
}
