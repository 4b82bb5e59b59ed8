// Stand-in for Minecraft's PartDefinition (intermediary class_5610): a part's boxes, pose and named children, baked into a ModelPart.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5610 {
    private final class_5606 cubes;
    private final class_5603 pose;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(class_5606 cubes, class_5603 pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** addOrReplaceChild */
    public class_5610 method_32117(String name, class_5606 cubes, class_5603 pose) {
        class_5610 child = new class_5610(cubes, pose);
        children.put(name, child);
        return child;
    }

    /** getChild: null when there is no such child. */
    public class_5610 method_32116(String name) {
        return children.get(name);
    }

    class_630 bake() {
        Map<String, class_630> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake()));
        // Cubes are dropped here; Minecraft bakes them into the part.
        class_630 part = new class_630(baked);
        part.field_3657 = pose.x;
        part.field_3656 = pose.y;
        part.field_3655 = pose.z;
        part.field_3654 = pose.xRot;
        part.field_3675 = pose.yRot;
        part.field_3674 = pose.zRot;
        return part;
    }
}
