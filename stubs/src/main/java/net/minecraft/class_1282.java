// Stand-in for Minecraft's DamageSource (intermediary class_1282): only what Dreamshift calls.
package net.minecraft;

public class class_1282 {
    private final class_5321<class_8110> type;
    private final class_1297 causingEntity;

    public class_1282(class_5321<class_8110> type, class_1297 causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    /** getEntity: who caused the damage (null for environmental damage). */
    public class_1297 method_5529() { return causingEntity; }

    /** is(ResourceKey) */
    public boolean method_49708(class_5321<class_8110> key) { return type == key; }

    /** is(TagKey) */
    public boolean method_48789(class_6862<class_8110> tag) { return class_8103.contains(tag, type); }

    @Override public String toString() { return "DamageSource[" + type.method_29177() + "]"; }
}
