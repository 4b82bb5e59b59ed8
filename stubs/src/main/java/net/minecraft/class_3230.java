// Stand-in for Minecraft's TicketType (intermediary class_3230): a named reason to keep chunks loaded.
package net.minecraft;

public class class_3230<T> {
    /** POST_TELEPORT: keeps the chunks around a teleported entity loaded. */
    public static final class_3230<Integer> field_19347 = new class_3230<>("post_teleport");
    private final String name;

    private class_3230(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
