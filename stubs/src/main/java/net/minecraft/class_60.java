// Stand-in for Minecraft's LootDataManager (intermediary class_60): passed to Fabric's loot event; Dreamshift reads nothing from it.
package net.minecraft;

public class class_60 {
}
