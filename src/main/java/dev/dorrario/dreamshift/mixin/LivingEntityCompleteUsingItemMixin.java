/*
 * Just before completeUsingItem runs for a class_3222, this passes DystopicRuinsAccess the result
 * of method_7972 on the stack from method_6030. It never cancels, so item completion continues
 * unchanged for every living entity.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.dreamspace.DystopicRuinsAccess;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class LivingEntityCompleteUsingItemMixin {

    @Inject(method = "completeUsingItem", at = @At("HEAD"))
    private void dreamshift$handleStaleLightConsumed(CallbackInfo ci) {
        class_1309 self = (class_1309) (Object) this;
        if (self instanceof class_3222 player) {
            DystopicRuinsAccess.onStaleLightConsumed(player, self.method_6030().method_7972());
        }
    }
}
