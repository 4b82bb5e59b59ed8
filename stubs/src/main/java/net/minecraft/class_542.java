// Stand-in for Minecraft's GameConfig (intermediary class_542): the launch settings; only its type is named by Dreamshift.
package net.minecraft;

public class class_542 {
}
