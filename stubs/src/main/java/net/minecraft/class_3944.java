// Stand-in for Minecraft's ClientboundOpenScreenPacket (intermediary class_3944): the server opened a menu for the player.
package net.minecraft;

// The stand-in client reads the server's menu directly, so the packet carries the menu itself.
public record class_3944(class_1703 menu, class_2561 title) implements class_2596 {
}
