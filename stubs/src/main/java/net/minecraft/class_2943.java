// Stand-in for Minecraft's EntityDataSerializers (intermediary class_2943): only what Dreamshift calls.
package net.minecraft;

import java.util.Optional;
import java.util.UUID;

public class class_2943 {
    public static final class_2941<Integer> field_13327 = new class_2941<>() {};        // INT
    public static final class_2941<Long> field_39965 = new class_2941<>() {};           // LONG
    public static final class_2941<Float> field_13320 = new class_2941<>() {};          // FLOAT
    public static final class_2941<String> field_13326 = new class_2941<>() {};         // STRING
    public static final class_2941<Boolean> field_13323 = new class_2941<>() {};        // BOOLEAN
    public static final class_2941<Optional<UUID>> field_13313 = new class_2941<>() {}; // OPTIONAL_UUID
}
