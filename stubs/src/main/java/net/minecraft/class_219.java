// Stand-in for Minecraft's LootItemRandomChanceCondition (intermediary class_219): only what Dreamshift calls.
package net.minecraft;

// The condition passes a roll with this probability; rolling loot is the host's business.
public record class_219(float probability) {
    public static class_219 method_932(float probability) { return new class_219(probability); } // randomChance
}
