// Stand-in for Minecraft's LocalPlayer (intermediary class_746): the client's own player; only what is client-specific.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    public final class_638 field_17892; // clientLevel

    public class_746(class_638 level, GameProfile profile) {
        super(level, profile);
        this.field_17892 = level;
    }

    /** displayClientMessage: shown in the client's chat or action bar. */
    @Override
    public void method_7353(class_2561 message, boolean actionBar) {
        class_310.method_1551().showMessage(message, actionBar);
    }
}
