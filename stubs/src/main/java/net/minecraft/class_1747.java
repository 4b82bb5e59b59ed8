// Stand-in for Minecraft's BlockItem (intermediary class_1747): only what Dreamshift calls.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 properties) {
        super(properties);
        this.block = block;
    }

    public class_2248 method_7711() { return block; } // getBlock

    // getDescriptionId: a block item is named after its block.
    @Override public String method_7876() { return descriptionId("block", class_7923.field_41175.method_10221(block)); }
}
