// Stand-in for Minecraft's MutableComponent (intermediary class_5250): only what Dreamshift calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String text;     // literal contents, or null for a translatable component
    private final String key;      // translation key
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** withStyle(ChatFormatting) */
    public class_5250 method_27692(class_124 format) { style = style.method_10977(format); return this; }

    /** withStyle(UnaryOperator<Style>) */
    public class_5250 method_27694(UnaryOperator<class_2583> change) { style = change.apply(style); return this; }

    /** setStyle */
    public class_5250 method_27696(class_2583 newStyle) { style = newStyle; return this; }

    /** append */
    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }

    /** host-side: the style set on this component (the renderer is left out). */
    public class_2583 style() { return style; }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : format(class_2477.getOrDefault(key), args));
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    // Substitutes %s (next argument), %N$s (argument N) and %% in a translation.
    private static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) { out.append(c); continue; }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
            if (template.charAt(i + 1) == '%') { out.append('%'); i++; continue; }
            int index;
            int end;
            if (j > i + 1 && j + 1 < template.length() && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                end = j + 1;
            } else if (template.charAt(i + 1) == 's') {
                index = next++;
                end = i + 1;
            } else { out.append(c); continue; }
            // An index out of range, or a null argument, gives an empty string here. Minecraft
            // shows the template unformatted for the former and "null" for the latter.
            Object arg = index >= 0 && index < args.length ? args[index] : null;
            out.append(arg instanceof class_2561 component ? component.getString() : arg == null ? "" : String.valueOf(arg));
            i = end;
        }
        return out.toString();
    }

    /**
     * This gives the plain text, where Minecraft's toString prints a debug form with the contents,
     * siblings and style.
     */
    @Override public String toString() { return getString(); }
}
