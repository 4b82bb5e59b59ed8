// Stand-in for Minecraft's RandomSequences (intermediary class_8565): named random sequences are left out.
package net.minecraft;

public class class_8565 {
}
