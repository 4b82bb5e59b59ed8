// Stand-in for Minecraft's ServerLevelData (intermediary class_5268): a server level's clock. Levels other than the
// overworld normally get a derived view that reads the overworld's clock and ignores writes.
package net.minecraft;

public class class_5268 {
    private final class_5268 wrapped;
    private long gameTime;
    private long dayTime;

    // host-side: the overworld's own data.
    public class_5268() { this(null); }

    // A view of another level's data that cannot change it (class_5269).
    protected class_5268(class_5268 wrapped) { this.wrapped = wrapped; }

    // host-side
    public long gameTime() { return wrapped != null ? wrapped.gameTime() : gameTime; }

    // host-side
    public long dayTime() { return wrapped != null ? wrapped.dayTime() : dayTime; }

    // host-side (setDayTime)
    public void setDayTime(long time) { if (wrapped == null) dayTime = time; }

    // host-side: one tick of the clock, the day advancing only with the daylight cycle.
    public void tick(boolean daylightCycle) {
        if (wrapped != null) return;
        gameTime++;
        if (daylightCycle) dayTime++;
    }
}
