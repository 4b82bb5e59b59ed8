// Stand-in for Brigadier's Suggestions: the completion texts offered at one position of the input.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = list;
    }

    public int getStart() { return start; }

    // Plain texts (Brigadier wraps each in a Suggestion; nothing here needs more than the text).
    public List<String> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }
}
