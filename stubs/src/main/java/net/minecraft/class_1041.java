// Stand-in for Minecraft's Window (intermediary class_1041): its title, icon choice and size; there is no OS window.
package net.minecraft;

import java.io.IOException;

public class class_1041 {
    private String title = "";
    private class_8518 iconSet;
    private final int width;
    private final int height;

    public class_1041(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** setTitle */
    public void method_24286(String title) {
        this.title = title;
    }

    /** setIcon: the icons come from the game's own pack, which the stand-in does not hold; the choice is kept. */
    public void method_4491(class_3268 pack, class_8518 iconSet) throws IOException {
        this.iconSet = iconSet;
    }

    /** getWindow: the GLFW handle; there is no OS window, so 0 (NULL). */
    public long method_4490() {
        return 0L;
    }

    /** Host-side: title, icon set (null until set) and size. */
    public String getTitle() { return title; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
