// Stand-in for Minecraft's PlayerModel (intermediary class_591), with the HumanoidModel and EntityModel members Dreamshift uses: posed parts; drawing is left out.
package net.minecraft;

public class class_591<T extends class_1309> {
    private static final float DEGREES = (float) (Math.PI / 180.0);
    public final class_630 field_3398; // head
    public final class_630 field_3394; // hat
    public final class_630 field_3391; // body
    public final class_630 field_3401; // rightArm
    public final class_630 field_27433; // leftArm
    public final class_630 field_3392; // rightLeg
    public final class_630 field_3397; // leftLeg
    public final class_630 field_3483; // jacket
    public final class_630 field_3486; // rightSleeve
    public final class_630 field_3484; // leftSleeve
    public final class_630 field_3479; // rightPants
    public final class_630 field_3482; // leftPants
    public boolean field_3449; // riding: the seated pose
    private final boolean slim;

    public class_591(class_630 root, boolean slim) {
        this.slim = slim;
        field_3398 = root.method_32086("head");
        field_3394 = root.method_32086("hat");
        field_3391 = root.method_32086("body");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
        field_3392 = root.method_32086("right_leg");
        field_3397 = root.method_32086("left_leg");
        field_3483 = root.method_32086("jacket");
        field_3486 = root.method_32086("right_sleeve");
        field_3484 = root.method_32086("left_sleeve");
        field_3479 = root.method_32086("right_pants");
        field_3482 = root.method_32086("left_pants");
    }

    /** createMesh: the humanoid parts at their pivots (slim arms sit half a pixel lower); the boxes are left out, as nothing draws them. */
    public static class_5609 method_32028(class_5605 deformation, boolean slim) {
        // The deformation is ignored here; Minecraft grows every box by it.
        class_5609 mesh = new class_5609();
        class_5610 root = mesh.method_32111();
        float armY = slim ? 2.5F : 2.0F;
        part(root, 0.0F, 0.0F, "head", "hat");
        part(root, 0.0F, 0.0F, "body", "jacket");
        part(root, -5.0F, armY, "right_arm", "right_sleeve");
        part(root, 5.0F, armY, "left_arm", "left_sleeve");
        part(root, -1.9F, 12.0F, "right_leg", "right_pants");
        part(root, 1.9F, 12.0F, "left_leg", "left_pants");
        return mesh;
    }

    private static void part(class_5610 root, float x, float y, String... names) {
        for (String name : names) {
            root.method_32117(name, class_5606.method_32108(), class_5603.method_32090(x, y, 0.0F));
        }
    }

    /**
     * setupAnim: the head follows the look angles (degrees), arms and legs swing in opposite phase with the walk,
     * a seated model raises its legs forward, and the outer layers follow their base parts.
     */
    public void method_17087(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        field_3398.field_3675 = netHeadYaw * DEGREES;
        field_3398.field_3654 = headPitch * DEGREES;
        // A plain cosine of limbSwing; Minecraft scales its phase and amplitude.
        float swing = (float) Math.cos(limbSwing) * limbSwingAmount;
        field_3401.field_3654 = swing;
        field_27433.field_3654 = -swing;
        // Legs point straight forward; Minecraft's riding pose tilts them less and splays them.
        field_3392.field_3654 = field_3449 ? -90.0F * DEGREES : -swing;
        field_3397.field_3654 = field_3449 ? -90.0F * DEGREES : swing;
        field_3394.method_17138(field_3398);
        field_3483.method_17138(field_3391);
        field_3486.method_17138(field_3401);
        field_3484.method_17138(field_27433);
        field_3479.method_17138(field_3392);
        field_3482.method_17138(field_3397);
    }

    /** renderToBuffer: draws nothing. */
    public void method_2828(class_4587 pose, class_4588 consumer, int light, int overlay, float red, float green, float blue, float alpha) {
    }

    @Override
    public String toString() {
        return slim ? "PlayerModel[slim]" : "PlayerModel";
    }
}
