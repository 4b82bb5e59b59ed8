// Stand-in for Minecraft's ProfilerFiller (intermediary class_3695): profiling is left out.
package net.minecraft;

public interface class_3695 {
    // host-side: the profiler that records nothing.
    class_3695 INACTIVE = new class_3695() {};
}
