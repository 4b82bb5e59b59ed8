// Stand-in for Minecraft's LevelRenderer (intermediary class_761): records the sections marked for rebuild; there are no chunk meshes.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class class_761 {
    private final class_310 minecraft;
    private final Set<List<Integer>> dirtySections = new LinkedHashSet<>();

    public class_761(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** setSectionDirty (section coordinates) */
    public void method_18145(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(List.of(sectionX, sectionY, sectionZ));
    }

    /** isSectionCompiled: nothing is compiled for drawing, so a section is ready as soon as the client has a level. */
    public boolean method_40050(class_2338 pos) {
        return minecraft.field_1687 != null;
    }

    /** getLightColor: the stand-in levels have no light engine, so every block is fully lit. */
    public static int method_23793(class_1937 level, class_2680 state, class_2338 pos) {
        return 15728880;
    }

    /** Host-side: the sections marked dirty so far, as [x, y, z]. */
    public Set<List<Integer>> dirtySections() {
        return Set.copyOf(dirtySections);
    }
}
