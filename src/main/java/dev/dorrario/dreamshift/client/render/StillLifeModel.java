/*
 * Defines a player-shaped model for the Still Life with twelve pairs of extra cuboid growths, and
 * a per-frame pose driven by the entity's behaviour, stature, distortion and pose variant.
 * createBodyLayer builds the mesh and attaches each growth pair to the body, head, right arm, left
 * arm or right leg. The instance then looks those same children up into two parallel arrays
 * indexed by GeometryVariant ordinal. On each animation call the inherited setup runs first, then
 * fixed tilts and scales overwrite it, growths are hidden and re-shown for the entity's slots, and
 * last the second set of parts copies the finished transforms.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.class_5601;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_591;
import net.minecraft.class_630;

public final class StillLifeModel extends class_591<StillLifeEntity> {
    /**
     * Separate layer locations for the classic and slim meshes; the renderer bakes one model from
     * each.
     */
    public static final class_5601 CLASSIC_LAYER = new class_5601(Dreamshift.id("still_life"), "classic");
    public static final class_5601 SLIM_LAYER = new class_5601(Dreamshift.id("still_life"), "slim");

    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /**
     * Child names are shared by createBodyLayer, which adds each part, and the growth arrays,
     * which look it up, so a part must be looked up on the same parent it was added to.
     */
    private static final String SHOULDER_LUMP = "dreamshift_shoulder_lump";
    private static final String SHOULDER_SPUR = "dreamshift_shoulder_spur";
    private static final String SPINE_LUMP = "dreamshift_spine_lump";
    private static final String SPINE_SPUR = "dreamshift_spine_spur";
    private static final String ARM_LUMP = "dreamshift_arm_lump";
    private static final String ARM_TENDRIL = "dreamshift_arm_tendril";
    private static final String CROWN_LUMP = "dreamshift_crown_lump";
    private static final String CROWN_SPUR = "dreamshift_crown_spur";
    private static final String FACE_SHARD = "dreamshift_face_shard";
    private static final String FACE_PRONG = "dreamshift_face_prong";
    private static final String CHEEK_BUD = "dreamshift_cheek_bud";
    private static final String CHEEK_STALK = "dreamshift_cheek_stalk";
    private static final String JAW_LUMP = "dreamshift_jaw_lump";
    private static final String JAW_DROP = "dreamshift_jaw_drop";
    private static final String CHEST_BLOOM = "dreamshift_chest_bloom";
    private static final String CHEST_STALK = "dreamshift_chest_stalk";
    private static final String HIP_LUMP = "dreamshift_hip_lump";
    private static final String HIP_SPUR = "dreamshift_hip_spur";
    private static final String KNEE_LUMP = "dreamshift_knee_lump";
    private static final String KNEE_SPUR = "dreamshift_knee_spur";
    private static final String ELBOW_LUMP = "dreamshift_elbow_lump";
    private static final String ELBOW_SPUR = "dreamshift_elbow_spur";
    private static final String BACK_LUMP = "dreamshift_back_lump";
    private static final String BACK_BRANCH = "dreamshift_back_branch";

    // Both arrays are indexed by GeometryVariant ordinal.
    private final class_630[] primaryGrowths = {
        field_3391.method_32086(SHOULDER_LUMP),
        field_3391.method_32086(SPINE_LUMP),
        field_3401.method_32086(ARM_LUMP),
        field_3398.method_32086(CROWN_LUMP),
        field_3398.method_32086(FACE_SHARD),
        field_3398.method_32086(CHEEK_BUD),
        field_3398.method_32086(JAW_LUMP),
        field_3391.method_32086(CHEST_BLOOM),
        field_3391.method_32086(HIP_LUMP),
        field_3392.method_32086(KNEE_LUMP),
        field_27433.method_32086(ELBOW_LUMP),
        field_3391.method_32086(BACK_LUMP)
    };

    /**
     * Entry i is the companion of primaryGrowths[i] on the same parent, and it is shown only when
     * distortion is not SUBTLE.
     */
    private final class_630[] extendedGrowths = {
        field_3391.method_32086(SHOULDER_SPUR),
        field_3391.method_32086(SPINE_SPUR),
        field_3401.method_32086(ARM_TENDRIL),
        field_3398.method_32086(CROWN_SPUR),
        field_3398.method_32086(FACE_PRONG),
        field_3398.method_32086(CHEEK_STALK),
        field_3398.method_32086(JAW_DROP),
        field_3391.method_32086(CHEST_STALK),
        field_3391.method_32086(HIP_SPUR),
        field_3392.method_32086(KNEE_SPUR),
        field_27433.method_32086(ELBOW_SPUR),
        field_3391.method_32086(BACK_BRANCH)
    };

    /**
     * The growth arrays' field initializers run after super(root, slim) returns, so the body,
     * head, arm and leg parts they search are already set.
     */
    public StillLifeModel(class_630 root, boolean slim) {
        super(root, slim);
        // Guards the ordinal indexing, so a GeometryVariant without a matching primary part fails
        // at construction instead of during rendering.
        if (primaryGrowths.length != StillLifeEntity.GeometryVariant.values().length) {
            throw new IllegalStateException("Still Life geometry parts do not match geometry variants");
        }
    }

    /**
     * All growths are built whatever the arm width; only per-frame visibility decides which ones
     * show.
     */
    public static class_5607 createBodyLayer(boolean slim) {
        class_5609 mesh = class_591.method_32028(class_5605.field_27715, slim);
        class_5610 root = mesh.method_32111();
        class_5610 body = root.method_32116("body");
        class_5610 rightArm = root.method_32116("right_arm");
        class_5610 leftArm = root.method_32116("left_arm");
        class_5610 rightLeg = root.method_32116("right_leg");
        class_5610 head = root.method_32116("head");

        // Arguments are the texture offset, the cuboid corner and size relative to the pivot, then
        // the pivot in the parent's space; for example SHOULDER_LUMP's corner -1 with width 3
        // around pivot x 4 spans x 3 to 6 in body space.
        addGrowth(body, SHOULDER_LUMP, 16, 20, -1.0f, -1.5f, -1.5f, 3.0f, 3.0f, 3.0f, 4.0f, 1.5f, 0.0f);
        addGrowth(body, SHOULDER_SPUR, 20, 20, -0.75f, -2.0f, -1.0f, 1.5f, 4.0f, 2.0f, 5.5f, 0.5f, 0.0f);
        addGrowth(body, SPINE_LUMP, 16, 20, -2.0f, -1.5f, -0.5f, 4.0f, 3.0f, 2.0f, 0.0f, 5.0f, 2.0f);
        addGrowth(body, SPINE_SPUR, 20, 20, -1.0f, -2.0f, -0.75f, 2.0f, 5.0f, 1.5f, 0.0f, 3.0f, 3.0f);

        addGrowth(rightArm, ARM_LUMP, 40, 20, -1.5f, -2.0f, -1.5f, 3.0f, 4.0f, 3.0f, -2.0f, 5.0f, 0.0f);
        addGrowth(rightArm, ARM_TENDRIL, 44, 20, -1.0f, -2.0f, -1.0f, 2.0f, 6.0f, 2.0f, -3.0f, 6.0f, 0.0f);

        addGrowth(head, CROWN_LUMP, 0, 0, -1.5f, -2.5f, -1.5f, 3.0f, 3.0f, 3.0f, 2.0f, -8.0f, 0.0f);
        addGrowth(head, CROWN_SPUR, 8, 0, -1.0f, -3.0f, -1.0f, 2.0f, 4.0f, 2.0f, 2.0f, -10.0f, 0.0f);
        addGrowth(head, FACE_SHARD, 8, 8, -1.5f, -1.5f, -2.0f, 3.0f, 3.0f, 2.5f, 0.0f, -4.0f, -4.0f);
        addGrowth(head, FACE_PRONG, 10, 8, -1.0f, -1.0f, -2.5f, 2.0f, 2.0f, 3.0f, 0.0f, -4.0f, -5.5f);
        addGrowth(head, CHEEK_BUD, 8, 8, -0.5f, -1.25f, -1.25f, 2.5f, 2.5f, 2.5f, 4.0f, -4.0f, -1.0f);
        addGrowth(head, CHEEK_STALK, 10, 8, -0.5f, -0.75f, -0.75f, 2.5f, 1.5f, 1.5f, 5.5f, -4.0f, -1.0f);
        addGrowth(head, JAW_LUMP, 8, 8, -1.5f, -0.5f, -1.5f, 3.0f, 3.0f, 3.0f, 0.0f, 0.0f, -1.0f);
        addGrowth(head, JAW_DROP, 10, 8, -1.0f, -0.5f, -1.0f, 2.0f, 4.0f, 2.0f, 0.0f, 1.5f, -1.0f);

        addGrowth(body, CHEST_BLOOM, 16, 20, -2.0f, -1.5f, -2.0f, 4.0f, 3.0f, 2.5f, 1.0f, 4.0f, -2.0f);
        addGrowth(body, CHEST_STALK, 20, 20, -1.5f, -1.0f, -2.5f, 3.0f, 2.0f, 3.0f, 1.0f, 4.0f, -3.5f);
        addGrowth(body, HIP_LUMP, 16, 20, -2.0f, -1.5f, -1.5f, 2.5f, 3.0f, 3.0f, -4.0f, 10.0f, 0.0f);
        addGrowth(body, HIP_SPUR, 20, 20, -2.0f, -1.0f, -1.0f, 3.0f, 2.0f, 2.0f, -5.0f, 10.0f, 0.0f);

        addGrowth(rightLeg, KNEE_LUMP, 0, 20, -2.0f, -1.5f, -1.5f, 2.5f, 3.0f, 3.0f, -2.0f, 6.0f, 0.0f);
        addGrowth(rightLeg, KNEE_SPUR, 4, 20, -2.0f, -1.0f, -1.0f, 3.0f, 2.0f, 2.0f, -3.0f, 6.0f, 0.0f);
        addGrowth(leftArm, ELBOW_LUMP, 32, 52, -0.5f, -1.5f, -1.5f, 2.5f, 3.0f, 3.0f, 2.0f, 5.0f, 0.0f);
        addGrowth(leftArm, ELBOW_SPUR, 36, 52, -1.0f, -1.0f, -1.0f, 3.0f, 2.0f, 2.0f, 3.0f, 5.0f, 0.0f);
        addGrowth(body, BACK_LUMP, 16, 20, -1.5f, -1.5f, -0.5f, 3.0f, 3.0f, 2.5f, -2.0f, 3.0f, 2.0f);
        addGrowth(body, BACK_BRANCH, 20, 20, -1.0f, -2.0f, -0.75f, 2.0f, 5.0f, 1.5f, -2.0f, 2.0f, 3.5f);

        return class_5607.method_32110(mesh, 64, 64);
    }

    private static void addGrowth(
        class_5610 parent,
        String name,
        int textureX,
        int textureY,
        float x,
        float y,
        float z,
        float width,
        float height,
        float depth,
        float pivotX,
        float pivotY,
        float pivotZ
    ) {
        // No rotation is given, so each growth is only offset to its pivot; scale and visibility
        // are set every frame by setGrowthVisibility.
        parent.method_32117(
            name,
            class_5606.method_32108()
                .method_32101(textureX, textureY)
                .method_32097(x, y, z, width, height, depth),
            class_5603.method_32090(pivotX, pivotY, pivotZ)
        );
    }

    @Override
    public void method_17087(StillLifeEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Walking or aggressive states pass the full limb swing, FREEZING keeps 30% (0.8 becomes
        // 0.24), and every other state passes zero.
        float walkAmount = switch (entity.getBehaviorState()) {
            case WALKING, AGGRESSIVE -> limbSwingAmount;
            case FREEZING -> limbSwingAmount * 0.3f;
            default -> 0.0f;
        };
        // Unless the entity is complex-generated or in a scripted chase, the limb swing and the
        // age passed below are both zeroed, so the inherited setup gets no motion.
        if (!entity.isComplexGenerated() && !entity.isScriptedChaseActive()) {
            walkAmount = 0.0f;
        }
        super.method_17087(
            entity,
            limbSwing,
            walkAmount,
            entity.isComplexGenerated() || entity.isScriptedChaseActive() ? ageInTicks : 0.0f,
            netHeadYaw,
            headPitch
        );

        // One model instance serves every Still Life, so each scale is reassigned here before
        // anything multiplies it; otherwise values would carry over between entities or compound
        // frame after frame.
        StillLifeEntity.StatureVariant stature = entity.getStatureVariant();
        // Leg pivots start from 12 plus the stature's extra torso pixels, so 3 extra pixels put
        // them at 15.
        float legY = 12.0f + stature.torsoExtraPixels();
        field_3391.field_3654 = 4.0f * DEG_TO_RAD;
        field_3391.field_37938 = 1.0f;
        field_3391.field_37939 = stature.torsoScale();
        field_3391.field_37940 = 1.0f;
        field_3398.field_37938 = 1.0f;
        field_3398.field_37939 = 1.0f;
        field_3398.field_37940 = 1.0f;
        // Even pose variants tilt the head 6 degrees and odd ones -5; variants 1 and 3 overwrite
        // this again in the switch below.
        field_3398.field_3674 = (entity.getPoseVariant() % 2 == 0 ? 6.0f : -5.0f) * DEG_TO_RAD;
        field_3401.field_3674 = 2.5f * DEG_TO_RAD;
        field_27433.field_3674 = -5.0f * DEG_TO_RAD;
        field_3401.field_3656 = 1.7f;
        field_27433.field_3656 = 2.4f;
        field_3401.field_37938 = 1.0f;
        field_3401.field_37939 = 1.08f;
        field_3401.field_37940 = 1.0f;
        field_27433.field_37938 = 1.0f;
        field_27433.field_37939 = 1.11f;
        field_27433.field_37940 = 1.0f;
        field_3392.field_3656 = legY;
        field_3392.field_37938 = 1.0f;
        field_3392.field_37939 = stature.legScale();
        field_3392.field_37940 = 1.0f;
        field_3397.field_3656 = legY;
        field_3397.field_37938 = 1.0f;
        field_3397.field_37939 = stature.legScale();
        field_3397.field_37940 = 1.0f;
        field_3392.field_3675 = -2.0f * DEG_TO_RAD;
        field_3397.field_3675 = 5.0f * DEG_TO_RAD;
        StillLifeEntity.DistortionLevel distortion = entity.getDistortionLevel();
        setGrowthVisibility(entity, distortion);
        // Each side is skewed differently: under SEVERE a stature leg scale of 1.0 becomes 0.87 on
        // one leg and 1.17 on the other, while SUBTLE keeps the base values.
        if (distortion == StillLifeEntity.DistortionLevel.PRONOUNCED) {
            field_3401.field_37939 = 1.2f;
            field_27433.field_37939 = 0.94f;
            field_3392.field_37939 *= 0.96f;
            field_3397.field_37939 *= 1.1f;
            field_3398.field_37938 = 1.035f;
        } else if (distortion == StillLifeEntity.DistortionLevel.SEVERE) {
            field_3401.field_37939 = 1.34f;
            field_27433.field_37939 = 0.80f;
            field_3401.field_37938 = 0.94f;
            field_27433.field_37938 = 1.08f;
            field_3392.field_37939 *= 0.87f;
            field_3397.field_37939 *= 1.17f;
            field_3391.field_37939 *= 1.06f;
            field_3398.field_37938 = 1.06f;
            field_3398.field_37940 = 0.94f;
            // With pose variant 0 this gives 6 × 1.45 = 8.7 degrees, but variants 1 and 3 replace
            // the head tilt below, so the boost only lasts for the other variants.
            field_3398.field_3674 *= 1.45f;
        }
        // These overrides assign absolute angles last, so they win over everything set above;
        // variants outside 1 to 3 keep the earlier pose.
        switch (entity.getPoseVariant()) {
            case 1 -> {
                field_3398.field_3674 = -9.0f * DEG_TO_RAD;
                field_27433.field_3654 = -4.0f * DEG_TO_RAD;
                field_3392.field_3675 = -7.0f * DEG_TO_RAD;
            }
            case 2 -> {
                field_3391.field_3654 = 7.0f * DEG_TO_RAD;
                field_3401.field_3674 = 8.0f * DEG_TO_RAD;
                field_3397.field_3675 = 8.0f * DEG_TO_RAD;
            }
            case 3 -> {
                field_3398.field_3674 = 11.0f * DEG_TO_RAD;
                field_27433.field_3674 = -10.0f * DEG_TO_RAD;
                field_3392.field_3675 = 4.0f * DEG_TO_RAD;
            }
            default -> {
            }
        }
        // Copied only after every edit, so these parts take the final transforms of the head,
        // body, arms and legs.
        this.field_3394.method_17138(this.field_3398);
        this.field_3483.method_17138(this.field_3391);
        this.field_3486.method_17138(this.field_3401);
        this.field_3484.method_17138(this.field_27433);
        this.field_3479.method_17138(this.field_3392);
        this.field_3482.method_17138(this.field_3397);
    }

    /**
     * Hides all twelve pairs and resets them to scale 1 first, because the shared parts otherwise
     * keep the previous entity's visibility and size.
     */
    private void setGrowthVisibility(StillLifeEntity entity, StillLifeEntity.DistortionLevel distortion) {
        for (int index = 0; index < primaryGrowths.length; index++) {
            primaryGrowths[index].field_3665 = false;
            extendedGrowths[index].field_3665 = false;
            setScale(primaryGrowths[index], 1.0f);
            setScale(extendedGrowths[index], 1.0f);
        }
        // Each slot shows the primary part for its variant at the slot's growth size; two slots
        // with the same variant show one part, and the later slot's size wins.
        int growthCount = entity.getGeometryVariantCount();
        for (int slot = 0; slot < growthCount; slot++) {
            StillLifeEntity.GeometryVariant variant = entity.getGeometryVariant(slot);
            StillLifeEntity.GrowthSize size = entity.getGrowthSize(slot);
            int selected = variant.ordinal();
            this.primaryGrowths[selected].field_3665 = true;
            setScale(this.primaryGrowths[selected], size.scale());
            if (distortion != StillLifeEntity.DistortionLevel.SUBTLE) {
                this.extendedGrowths[selected].field_3665 = true;
                // SEVERE enlarges the companion by 15% (size 0.8 gives 0.92), while PRONOUNCED
                // keeps it at the primary's size.
                float extensionScale = size.scale() * (distortion == StillLifeEntity.DistortionLevel.SEVERE ? 1.15f : 1.0f);
                setScale(this.extendedGrowths[selected], extensionScale);
            }
        }
    }

    private static void setScale(class_630 part, float scale) {
        part.field_37938 = scale;
        part.field_37939 = scale;
        part.field_37940 = scale;
    }
}
