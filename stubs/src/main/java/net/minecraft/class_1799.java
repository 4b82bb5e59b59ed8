// Stand-in for Minecraft's ItemStack (intermediary class_1799): only what Dreamshift calls.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Objects;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0); // EMPTY

    private final class_1792 item; // null only for EMPTY
    private int count;
    private class_2487 tag;

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() { // isEmpty
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; } // getItem

    public boolean method_31574(class_1792 other) { return method_7909() == other; } // is(Item)

    public int method_7947() { return method_7960() ? 0 : count; } // getCount

    public void method_7939(int count) { this.count = count; } // setCount

    public void method_7933(int amount) { method_7939(count + amount); } // grow

    public void method_7934(int amount) { method_7933(-amount); } // shrink

    public int method_7914() { return method_7909().method_7882(); } // getMaxStackSize

    // split: takes up to amount off this stack into a new one.
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 part = method_7972();
        part.method_7939(taken);
        method_7934(taken);
        return part;
    }

    public class_1799 method_7972() { // copy
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        if (tag != null) copy.tag = tag.method_10553();
        return copy;
    }

    public class_2487 method_7969() { return tag; } // getTag

    public class_2487 method_7948() { // getOrCreateTag
        if (tag == null) tag = new class_2487();
        return tag;
    }

    // The custom name is kept as vanilla keeps it: a JSON text component in the display tag.
    public boolean method_7938() { // hasCustomHoverName
        return tag != null && tag.method_10562("display").method_10573("Name", 8);
    }

    public class_2561 method_7964() { // getHoverName
        if (method_7938()) {
            try {
                JsonObject json = JsonParser.parseString(tag.method_10562("display").method_10558("Name")).getAsJsonObject();
                // Only a plain "text" name is read in this stub, unlike Minecraft, which parses
                // any JSON text component, so other names fall back here.
                if (json.has("text")) return class_2561.method_43470(json.get("text").getAsString());
            } catch (RuntimeException ignored) {
                // an unreadable name falls back to the item's own, as in the game
            }
        }
        return method_7909().method_7864(this);
    }

    public class_1799 method_7977(class_2561 name) { // setHoverName
        class_2487 display = method_7948().method_10562("display");
        JsonObject json = new JsonObject();
        // Only the plain string is kept in this stub, unlike Minecraft, which serialises the whole
        // component with its style.
        json.addProperty("text", name.getString());
        display.method_10582("Name", json.toString());
        tag.method_10566("display", display);
        return this;
    }

    public class_2487 method_7953(class_2487 out) { // save
        class_2960 id = class_7923.field_41178.method_10221(method_7909());
        out.method_10582("id", id == null ? "minecraft:air" : id.toString());
        out.method_10567("Count", (byte) method_7947());
        if (tag != null) out.method_10566("tag", tag.method_10553());
        return out;
    }

    public static class_1799 method_7915(class_2487 in) { // of: an unknown item loads as the empty stack
        class_2960 id = class_2960.method_12829(in.method_10558("id"));
        class_1792 item = id == null ? null : class_7923.field_41178.method_10223(id);
        if (item == null) return field_8037;
        class_1799 stack = new class_1799(item, in.method_10571("Count"));
        if (in.method_10573("tag", 10)) stack.tag = in.method_10562("tag").method_10553();
        return stack;
    }

    public static boolean method_31577(class_1799 a, class_1799 b) { // isSameItemSameTags
        return a.method_7909() == b.method_7909() && Objects.equals(a.tag, b.tag);
    }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
}
