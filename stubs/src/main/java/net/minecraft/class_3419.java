// Stand-in for Minecraft's SoundSource (intermediary class_3419): only what Dreamshift calls.
package net.minecraft;

// The volume slider a sound plays under; mixing is the client sound engine's.
public enum class_3419 {
    field_15250, // MASTER
    field_15253, // MUSIC
    field_15245, // BLOCKS
    field_15251, // HOSTILE
    field_15248, // PLAYERS
    field_15256  // AMBIENT
}
