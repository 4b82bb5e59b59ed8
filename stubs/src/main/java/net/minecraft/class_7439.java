// Stand-in for Minecraft's ClientboundSystemChatPacket (intermediary class_7439): a system message, in chat or on the action bar (overlay).
package net.minecraft;

public record class_7439(class_2561 content, boolean overlay) implements class_2596 {
}
