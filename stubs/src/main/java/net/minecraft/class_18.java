// Stand-in for Minecraft's SavedData (intermediary class_18): data kept with a level and saved when dirty.
package net.minecraft;

public abstract class class_18 {
    private boolean dirty;

    /** save: writes the data into the tag and returns it. */
    public abstract class_2487 method_75(class_2487 tag);

    /** setDirty */
    public void method_80() { dirty = true; }

    // host-side: whether the data changed since it was last saved, and the flag reset after saving.
    public boolean isDirty() { return dirty; }

    void saved() { dirty = false; }
}
