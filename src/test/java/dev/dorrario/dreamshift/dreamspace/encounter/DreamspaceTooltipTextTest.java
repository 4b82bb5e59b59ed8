/*
 * Checks that unwrapOuterParentheses trims the text and removes one pair of parentheses only when
 * that pair encloses all of it, and that null gives an empty string.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DreamspaceTooltipTextTest {
    @Test
    void dropsOnlyParenthesesThatWrapTheWholeText() {
        assertEquals("You hear it", DreamspaceTooltipText.unwrapOuterParentheses("  (You hear it) "));
        assertEquals("a (b) c", DreamspaceTooltipText.unwrapOuterParentheses("(a (b) c)"));
        // Here the first parenthesis closes early, so the outer pair does not wrap the whole text
        // and nothing is removed.
        assertEquals("(a) or (b)", DreamspaceTooltipText.unwrapOuterParentheses("(a) or (b)"));
        assertEquals("plain", DreamspaceTooltipText.unwrapOuterParentheses("plain"));
        assertEquals("(", DreamspaceTooltipText.unwrapOuterParentheses("("));
        assertEquals("", DreamspaceTooltipText.unwrapOuterParentheses(null));
    }
}
