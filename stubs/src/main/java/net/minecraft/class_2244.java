// Stand-in for Minecraft's BedBlock (intermediary class_2244): only what Dreamshift calls.
package net.minecraft;

public class class_2244 extends class_2248 {
    public class_2244(class_4970.class_2251 properties) {
        super(properties);
    }

    // use: Dreamshift's BedBlockDreamspaceMixin injects at its head. Sleeping itself is the player's
    // business, which the stand-in leaves out; the click counts as handled.
    public class_1269 use(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.method_29236(level.method_8608());
    }

    // use under its intermediary name, which callers reach through class_4970.
    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) { return use(state, level, pos, player, hand, hit); }
}
