// Stand-in for Minecraft's ServerAdvancementManager (intermediary class_2989): the data packs' advancements (id and criteria names).
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.HashMap;
import java.util.Map;

public class class_2989 extends class_4309 {
    private Map<class_2960, class_161> advancements = Map.of();

    public class_2989() {
        super(new Gson(), "advancements");
    }

    @Override protected void method_18788(Map<class_2960, JsonElement> prepared, class_3300 resourceManager, class_3695 profiler) {
        Map<class_2960, class_161> loaded = new HashMap<>();
        prepared.forEach((id, json) -> {
            if (json.isJsonObject() && json.getAsJsonObject().has("criteria")) {
                loaded.put(id, new class_161(id, json.getAsJsonObject().getAsJsonObject("criteria").keySet()));
            }
        });
        advancements = loaded;
    }

    /** getAdvancement: null when none is loaded under that id. */
    public class_161 method_12896(class_2960 id) { return advancements.get(id); }
}
