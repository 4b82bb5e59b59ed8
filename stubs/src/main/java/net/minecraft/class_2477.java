// Stand-in for Minecraft's Language (intermediary class_2477): the translation table components render through.
package net.minecraft;

import java.util.Map;

public class class_2477 {
    private static volatile Map<String, String> translations = Map.of();

    /** host-side: the table the host loads from assets/dreamshift/lang/en_us.json. */
    public static void setTranslations(Map<String, String> table) {
        translations = Map.copyOf(table);
    }

    /** host-side: the translation of key, or the key itself when the table lacks it. */
    public static String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
