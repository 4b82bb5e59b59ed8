// Stand-in for Minecraft's Unit (intermediary class_3902): only what Dreamshift calls.
package net.minecraft;

public enum class_3902 {
    INSTANCE // host-side: the one value, for stand-ins that return an Either<..., Unit>
}
