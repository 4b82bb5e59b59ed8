// Stand-in for Minecraft's SoundType (intermediary class_2498): only what Dreamshift calls.
package net.minecraft;

// Dreamshift only compares a block's sound type with these constants; the sounds they play are the client's.
public class class_2498 {
    public static final class_2498 field_44608 = new class_2498("empty");
    public static final class_2498 field_11544 = new class_2498("stone");
    public static final class_2498 field_11547 = new class_2498("wood");
    public static final class_2498 field_11526 = new class_2498("sand");
    public static final class_2498 field_42770 = new class_2498("suspicious_sand");
    public static final class_2498 field_11529 = new class_2498("gravel");
    public static final class_2498 field_43255 = new class_2498("suspicious_gravel");
    public static final class_2498 field_22141 = new class_2498("soul_sand");
    public static final class_2498 field_22142 = new class_2498("soul_soil");
    public static final class_2498 field_11548 = new class_2498("snow");
    public static final class_2498 field_27884 = new class_2498("powder_snow");
    public static final class_2498 field_11535 = new class_2498("grass");
    public static final class_2498 field_11534 = new class_2498("wet_grass");
    public static final class_2498 field_28700 = new class_2498("moss");
    public static final class_2498 field_28697 = new class_2498("moss_carpet");
    public static final class_2498 field_28696 = new class_2498("rooted_dirt");
    public static final class_2498 field_37640 = new class_2498("mud");
    public static final class_2498 field_37642 = new class_2498("muddy_mangrove_roots");

    private final String name;

    /**
     * The stub keeps only a name. Minecraft's SoundType holds a volume, a pitch, and its break,
     * step, place, hit and fall sounds instead.
     */
    private class_2498(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
