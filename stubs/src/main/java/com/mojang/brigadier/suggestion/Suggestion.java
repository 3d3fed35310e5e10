// Stand-in for Mojang's brigadier `Suggestion` (library): one completion for a span of the command line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/**
 * Unlike brigadier's class, equals and hashCode are not overridden here, so two suggestions with
 * the same range and text stay distinct in a set.
 */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The input with this suggestion put in its span. */
    public String apply(String input) {
        if (range.getStart() == 0 && range.getEnd() == input.length()) return text;
        StringBuilder result = new StringBuilder();
        if (range.getStart() > 0) result.append(input, 0, range.getStart());
        result.append(text);
        if (range.getEnd() < input.length()) result.append(input.substring(range.getEnd()));
        return result.toString();
    }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    @Override
    public String toString() {
        return text;
    }
}
