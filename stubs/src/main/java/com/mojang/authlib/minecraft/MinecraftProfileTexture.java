// Stand-in for authlib's MinecraftProfileTexture: only its texture kinds, which skin callbacks name.
package com.mojang.authlib.minecraft;

public final class MinecraftProfileTexture {
    private MinecraftProfileTexture() {
    }

    public enum Type { SKIN, CAPE, ELYTRA }
}
