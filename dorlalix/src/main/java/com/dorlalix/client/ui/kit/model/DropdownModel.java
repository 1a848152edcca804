package com.dorlalix.client.ui.kit.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The state of a select as plain code with no drawing in it: which value is selected, which
 * row is lit, and how a keystroke turns into a new lit row.
 */
public final class DropdownModel<T> {
    private final List<T> values;
    private int selected;
    private int highlighted;

    public DropdownModel(List<T> values, T initial) {
        // Copied and wrapped, so later changes to the caller's list cannot move the indices.
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
        int idx = this.values.indexOf(initial);
        // An initial value not in the list (indexOf -1) falls back to row 0. On an empty list
        // selected stays 0 and selected() returns null.
        this.selected = Math.max(0, idx);
        this.highlighted = this.selected;
    }

    public List<T> values() {
        return values;
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int selectedIndex() {
        return selected;
    }

    public int highlightedIndex() {
        return highlighted;
    }

    public T selected() {
        return values.isEmpty() ? null : values.get(selected);
    }

    /** Selects {@code value} if present. Returns whether the selection changed. */
    public boolean select(T value) {
        int idx = values.indexOf(value);
        // An absent value or the current one changes nothing and returns false.
        if (idx < 0 || idx == selected) return false;
        this.selected = idx;
        this.highlighted = idx;
        return true;
    }

    /** Opens with the selected row lit. */
    public void open() {
        highlighted = selected;
    }

    public void highlight(int index) {
        if (values.isEmpty()) return;
        // Clamps into 0..size-1, so a move past either end stops at that end and does not wrap.
        highlighted = Math.max(0, Math.min(values.size() - 1, index));
    }

    public void moveHighlight(int delta) {
        highlight(highlighted + delta);
    }

    /** Commits the lit row. Returns whether the selection changed. */
    public boolean commitHighlight() {
        // Escape-style cancels are left to callers; committing the row already selected reports no
        // change.
        if (values.isEmpty() || highlighted == selected) return false;
        selected = highlighted;
        return true;
    }

    /**
     * Jumps to the next row whose label starts with the typed prefix, searching after the lit
     * row and wrapping. Returns {@code false} when nothing matches, leaving the lit row alone.
     */
    public boolean typeAhead(String prefix, Function<T, String> label) {
        if (values.isEmpty() || prefix == null || prefix.isEmpty()) return false;
        String p = prefix.toLowerCase(Locale.ROOT);
        int n = values.size();
        // Starts one past the lit row and ends with the lit row itself, so typing the same letter
        // again cycles. With rows Bricks, Bookshelf lit at 0, "b" moves to 1.
        for (int step = 1; step <= n; step++) {
            int i = (highlighted + step) % n;
            if (label.apply(values.get(i)).toLowerCase(Locale.ROOT).startsWith(p)) {
                highlighted = i;
                return true;
            }
        }
        return false;
    }
}
