// Stand-in for Minecraft's DamageTypeTags (intermediary class_8103): only what Dreamshift calls.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public class class_8103 {
    public static final class_6862<class_8110> field_42250 = class_6862.method_40092(class_7924.field_42534, new class_2960("minecraft", "is_fall"));
    // Host-side: the tag contents (vanilla's data pack would supply them).
    private static final Map<class_6862<class_8110>, Set<class_5321<class_8110>>> CONTENTS = Map.of(
            field_42250, Set.of(class_8111.FALL));

    public static boolean contains(class_6862<class_8110> tag, class_5321<class_8110> type) {
        // Any tag not listed in CONTENTS contains no damage type here.
        return CONTENTS.getOrDefault(tag, Set.of()).contains(type);
    }
}
