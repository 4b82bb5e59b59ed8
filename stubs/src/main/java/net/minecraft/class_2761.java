// Stand-in for Minecraft's ClientboundSetTimePacket (intermediary class_2761): the game time and day time sent to a client.
package net.minecraft;

public class class_2761 implements class_2596 {
    private final long gameTime;
    private final long dayTime;
    private final boolean daylightCycle;

    public class_2761(long gameTime, long dayTime, boolean daylightCycle) {
        this.gameTime = gameTime;
        // Unlike Minecraft, which negates dayTime when the cycle is off, this keeps the flag.
        this.dayTime = dayTime;
        this.daylightCycle = daylightCycle;
    }

    // Host-side getters the client reads.
    public long gameTime() { return gameTime; }
    public long dayTime() { return dayTime; }
    public boolean daylightCycle() { return daylightCycle; }
}
