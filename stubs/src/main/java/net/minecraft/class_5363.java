// Stand-in for Minecraft's LevelStem (intermediary class_5363): a dimension type with its chunk generator.
package net.minecraft;

public class class_5363 {
    private final class_6880<class_2874> type;
    private final class_2794 generator;

    public class_5363(class_6880<class_2874> type, class_2794 generator) {
        this.type = type;
        this.generator = generator;
    }

    // host-side
    public class_6880<class_2874> type() { return type; }

    // host-side
    public class_2794 generator() { return generator; }
}
