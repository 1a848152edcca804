package com.dorlalix.client.ui.kit.model;

import java.util.Locale;

/**
 * Matches rows against a search query split into whitespace-separated terms; a row matches
 * when every term occurs in it, ignoring case.
 */
public final class SearchFilter {
    private final String[] terms;

    /** @param query the field contents; may be null or blank */
    public SearchFilter(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // A blank or null query yields no terms and so matches every row.
        terms = q.isEmpty() ? new String[0] : q.split("\\s+");
    }

    public boolean isEmpty() {
        return terms.length == 0;
    }

    /**
     * Whether a row matches. With an empty query everything matches.
     *
     * <p>Matching is over the concatenation of the fields rather than per field, so different
     * terms may be found in different fields.
     *
     * @param haystack the fields a row is searched by; any may be {@code null}
     */
    public boolean matches(String... haystack) {
        if (terms.length == 0) return true;
        StringBuilder sb = new StringBuilder();
        for (String h : haystack) {
            // Each field is followed by a space, so a term cannot match across the join of two
            // fields. Null fields are skipped.
            if (h != null) sb.append(h.toLowerCase(Locale.ROOT)).append(' ');
        }
        String all = sb.toString();
        for (String t : terms) {
            // Terms are plain substrings, so "ston" matches "Cobblestone".
            if (!all.contains(t)) return false;
        }
        return true;
    }
}
