// Stand-in for Minecraft's ServerGamePacketListenerImpl (intermediary class_3244): a player's connection.
package net.minecraft;

import java.util.function.Consumer;

// Packets sent on it go to the client receiver the host sets (none set: dropped, as to a client that is not there).
public class class_3244 {
    private final class_3222 field_14140; // the player
    private Consumer<class_2596> clientReceiver;

    // Host-side: opens the player's connection and makes it the player's field_13987.
    public class_3244(class_3222 player) {
        this.field_14140 = player;
        player.field_13987 = this;
    }

    // Host-side: where this connection's packets arrive on the client.
    public void setClientReceiver(Consumer<class_2596> receiver) { this.clientReceiver = receiver; }

    /** send */
    public void method_14364(class_2596 packet) {
        if (clientReceiver != null) clientReceiver.accept(packet);
    }

    /**
     * Named as the mod's mixin names it: whether moving the player's box to (x, y, z) runs into a block
     * the old box did not already touch. A non-air block counts as solid here.
     */
    private boolean isPlayerCollidingWithAnythingNew(class_4538 level, class_238 oldBox, double x, double y, double z) {
        class_238 box = field_14140.method_5829().method_989(x - field_14140.method_23317(), y - field_14140.method_23318(),
                z - field_14140.method_23321());
        for (int bx = (int) Math.floor(box.field_1323); bx < Math.ceil(box.field_1320); bx++) {
            for (int by = (int) Math.floor(box.field_1322); by < Math.ceil(box.field_1325); by++) {
                for (int bz = (int) Math.floor(box.field_1321); bz < Math.ceil(box.field_1324); bz++) {
                    class_2338 pos = new class_2338(bx, by, bz);
                    class_238 block = new class_238(pos);
                    if (!level.method_8320(pos).method_26215() && block.method_994(box) && !block.method_994(oldBox)) return true;
                }
            }
        }
        return false;
    }

}
