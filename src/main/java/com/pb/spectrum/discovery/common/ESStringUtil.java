package com.pb.spectrum.discovery.common;

/**
 * Text helpers for Elasticsearch query_string queries.
 */
public class ESStringUtil {
    private static final String RESERVED_CHARACTERS = "+-=&|><!(){}[]^\"~*?:\\/";

    /**
     * Puts a backslash before each reserved character and each white space, so that the text
     * stays one literal term. For example "a+b c" becomes "a\+b\ c".
     */
    public static String escapeESReservedCharacters(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (RESERVED_CHARACTERS.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
