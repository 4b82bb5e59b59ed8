// Stand-in for Minecraft's DerivedLevelData (intermediary class_5269): a level's view of the overworld's clock that ignores writes.
package net.minecraft;

public class class_5269 extends class_5268 {
    public class_5269(class_5219 worldData, class_5268 wrapped) {
        super(wrapped);
    }
}
