// Stand-in for Minecraft's DefaultPlayerSkin (intermediary class_1068): the default skin a player id gets.
package net.minecraft;

import java.util.UUID;

public class class_1068 {
    private static final class_2960 STEVE = new class_2960("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 ALEX = new class_2960("minecraft", "textures/entity/player/slim/alex.png");

    /** getDefaultSkin: the same id always gets the same skin. */
    public static class_2960 method_4648(UUID id) {
        return (id.hashCode() & 1) == 0 ? STEVE : ALEX;
    }
}
