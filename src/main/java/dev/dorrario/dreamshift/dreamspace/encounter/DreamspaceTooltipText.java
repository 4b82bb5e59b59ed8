package dev.dorrario.dreamshift.dreamspace.encounter;

/** Formats authored tooltip text for the action bar. */
public final class DreamspaceTooltipText {
    private DreamspaceTooltipText() {
    }

    /**
     * Drops one pair of parentheses that wraps the whole text, so "(You hear it)" shows as
     * "You hear it"; "(a) or (b)" is left alone because its first parenthesis closes early.
     */
    public static String unwrapOuterParentheses(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.length() < 2 || trimmed.charAt(0) != '(' || trimmed.charAt(trimmed.length() - 1) != ')') {
            // Text left as is comes back untrimmed; only an unwrapped result is trimmed.
            return text;
        }
        int depth = 0;
        // The last character is skipped, so only a pair closing before the end is found; e.g. "(a)
        // (b)" closes at index 2 and stays wrapped.
        for (int index = 0; index < trimmed.length() - 1; index++) {
            char c = trimmed.charAt(index);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return text;
            }
        }
        return trimmed.substring(1, trimmed.length() - 1).trim();
    }
}
