// Stand-in for Minecraft's DamageType (intermediary class_8110): only what Dreamshift calls.
package net.minecraft;

// Only the element type of damage type keys and tags here: a DamageSource carries its type's key.
public final class class_8110 {
    private class_8110() {
    }
}
