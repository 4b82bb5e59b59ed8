/*
 * Renders observer entities with a player-style body whose model, texture and pose depend on the
 * entity's appearance and pose flags. The renderer keeps two models: a classic one handed to the
 * parent constructor, and a slim one built beside it. Before each render it sets the parent's
 * current model to whichever one the appearance needs. A held-item layer and an eyes layer are
 * attached on top. The texture comes straight from the appearance, and observers in the ceiling
 * pose get their own transform in place of the parent's body rotation.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;

import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_7833;
import net.minecraft.class_922;
import net.minecraft.class_989;

public final class DreamspaceObserverRenderer extends class_922<DreamspaceObserverEntity, class_591<DreamspaceObserverEntity>> {
    private static final class_2960 WHITE_TEXTURE = new class_2960("minecraft", "textures/misc/white.png");
    private static final class_2960 TIMEZONES_OBSERVER_TEXTURE = Dreamshift.id("textures/entity/timezones_observer_black.png");
    private static final class_2960 DREAMCATCHER_TEXTURE = Dreamshift.id("textures/entity/dreamcatcher_stone.png");
    private static final class_2960 UNAUTHORIZED_CHURCH_DREAMCATCHER_TEXTURE = Dreamshift.id("textures/entity/dreamcatcher_unauthorized_church.png");
    private static final class_2960 HITCHHIKER_TEXTURE = Dreamshift.id("textures/entity/hitchhiker_observer.png");
    private static final class_2960 WHIRL_GAP_TEXTURE = Dreamshift.id("textures/entity/whirl_gap_observer.png");
    private static final class_2960 ANGELIC_STATION_TEXTURE = Dreamshift.id("textures/entity/angelic_station.png");
    private static final class_2960 DYSTOPIAN_STUDIO_TEXTURE = Dreamshift.id("textures/entity/dystopic_studio_observer.png");
    private static final class_2960 INSTANT_LN_TEXTURE = Dreamshift.id("textures/entity/instant_ln_observer.png");
    private static final class_2960 PARAGRAPH_AISLE_TEXTURE = Dreamshift.id("textures/entity/paragraph_aisle_presence.png");
    private static final class_2960 MOTEL_TREATS_TEXTURE = Dreamshift.id("textures/entity/motel_treats.png");

    /**
     * Field initialisers run after the super constructor, so this reads the non-slim model passed
     * there before any swap has happened.
     */
    private final class_591<DreamspaceObserverEntity> classicModel =
        (class_591<DreamspaceObserverEntity>) field_4737;
    private final class_591<DreamspaceObserverEntity> slimModel;

    public DreamspaceObserverRenderer(class_5617.class_5618 context) {
        super(
            context,
            new class_591<>(context.method_32167(class_5602.field_27577), false),
            0.0F
        );
        // Built with true where the classic model uses false; the angelic station and dystopian
        // studio appearances use this model.
        slimModel = new class_591<>(context.method_32167(class_5602.field_27581), true);
        // Layers are drawn after the body in the order they are added: held items first, then the
        // eyes layer.
        method_4046(new class_989<>(this, context.method_43338()));
        method_4046(new LostHomesEyesLayer(this));
    }

    @Override
    public void method_4054(
        DreamspaceObserverEntity observer,
        float entityYaw,
        float partialTicks,
        class_4587 poseStack,
        class_4597 buffer,
        int packedLight
    ) {
        boolean slimModelAppearance = observer.getAppearance() == DreamspaceObserverEntity.Appearance.ANGELIC_STATION
            || observer.getAppearance() == DreamspaceObserverEntity.Appearance.DYSTOPIAN_STUDIO;
        // The model field is shared by every observer this renderer draws, so it is set again on
        // every call rather than once.
        field_4737 = slimModelAppearance ? slimModel : classicModel;
        if (observer.getAppearance() == DreamspaceObserverEntity.Appearance.MOTEL_TREATS) {
            // Makes six extra parts visible for the motel treats look, on whichever model was just
            // picked.
            enableOuterSkinLayer((class_591<?>) field_4737);
        }
        ((class_591<DreamspaceObserverEntity>) field_4737).field_3449 = observer.isSittingPose();
        super.method_4054(observer, entityYaw, partialTicks, poseStack, buffer, packedLight);
        ((class_591<DreamspaceObserverEntity>) field_4737).field_3449 = false;
    }

    /**
     * Package-private, so other code in this package can make the same six parts of a model
     * visible.
     */
    static void enableOuterSkinLayer(class_591<?> model) {
        model.field_3394.field_3665 = true;
        model.field_3483.field_3665 = true;
        model.field_3484.field_3665 = true;
        model.field_3486.field_3665 = true;
        model.field_3482.field_3665 = true;
        model.field_3479.field_3665 = true;
    }

    @Override
    public class_2960 method_3931(DreamspaceObserverEntity observer) {
        // A switch expression over the enum with no default, so every appearance needs a case or
        // the code will not compile; three appearances share the black observer texture.
        return switch (observer.getAppearance()) {
            case TIMEZONES_OBSERVER, BLACK, LOST_HOMES -> TIMEZONES_OBSERVER_TEXTURE;
            case DREAMCATCHER -> DREAMCATCHER_TEXTURE;
            case UNAUTHORIZED_CHURCH_DREAMCATCHER -> UNAUTHORIZED_CHURCH_DREAMCATCHER_TEXTURE;
            case HITCHHIKER -> HITCHHIKER_TEXTURE;
            case WHIRL_GAP -> WHIRL_GAP_TEXTURE;
            case ANGELIC_STATION -> ANGELIC_STATION_TEXTURE;
            case DYSTOPIAN_STUDIO -> DYSTOPIAN_STUDIO_TEXTURE;
            case INSTANT_LN -> INSTANT_LN_TEXTURE;
            case PARAGRAPH_AISLE -> PARAGRAPH_AISLE_TEXTURE;
            case MOTEL_TREATS -> MOTEL_TREATS_TEXTURE;
            case WHITE -> WHITE_TEXTURE;
        };
    }

    @Override
    protected boolean method_4055(DreamspaceObserverEntity observer) {
        // No name label is drawn above any observer.
        return false;
    }

    @Override
    protected void method_4058(DreamspaceObserverEntity observer, class_4587 poseStack, float bob, float yBodyRot, float partialTick) {
        if (observer.isCeilingPose()) {
            // Rotate around the body's midpoint so the model lies against the ceiling
            float headYaw = class_3532.method_17821(partialTick, observer.field_6220, observer.field_6283);
            double pivotHeight = observer.method_17682() * 0.5D;
            poseStack.method_22904(0.0D, pivotHeight, 0.0D);
            // Together these rotations tip the model 90 degrees about X and then turn it by the
            // yaw about the vertical axis, offset by 180 degrees.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - headYaw));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(90.0F));
            poseStack.method_22904(0.0D, -pivotHeight, 0.0D);
            // Returning here skips all of the parent's transforms, including its usual body
            // rotation, so observers in the ceiling pose get only the transform above.
            return;
        }

        super.method_4058(observer, poseStack, bob, yBodyRot, partialTick);
    }
}
