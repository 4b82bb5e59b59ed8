// Stand-in for Minecraft's Options (intermediary class_315): only what Dreamshift calls.
package net.minecraft;

public class class_315 {
    private class_5498 cameraType = class_5498.FIRST_PERSON;

    /** getCameraType */
    public class_5498 method_31044() {
        // Fixed at first person here, while in the game the player can switch it.
        return cameraType;
    }

}
