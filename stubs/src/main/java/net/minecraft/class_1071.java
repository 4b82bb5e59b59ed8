// Stand-in for Minecraft's SkinManager (intermediary class_1071): nothing is downloaded, so a skin request answers with no texture.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

public class class_1071 {
    /** registerSkins: without downloads no texture ever becomes available, so the callback is never called. */
    public void method_4652(GameProfile profile, class_1072 callback, boolean requireSecure) {
    }

    /** SkinManager.SkinTextureCallback */
    public interface class_1072 {
        void onSkinTextureAvailable(MinecraftProfileTexture.Type type, class_2960 location, MinecraftProfileTexture texture);
    }
}
