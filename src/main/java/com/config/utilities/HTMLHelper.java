/*
 * Detects tag or character-entity markup in text with a single precompiled pattern.
 */
package com.config.utilities;

import java.util.regex.Pattern;

public class HTMLHelper {
    /**
     * A tag needs a letter after the optional slash, so "a < b" does not match. An entity needs a
     * name or a decimal number, so "&#x41;" does not match either.
     */
    private static final Pattern HTML = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>|&(#\\d+|[a-zA-Z]+);");

    /**
     * True when the text holds a tag such as "<b>" or "<br/>", or an entity such as "&amp;".
     */
    public static boolean isHtml(String text) {
        return text != null && HTML.matcher(text).find();
    }
}
