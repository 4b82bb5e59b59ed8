/*
 * Hooks the shared command-block logic in class_1918 in three ways. performCommand may run in the
 * dystopian_studio or dystopic_upbring loaded worlds even when the server-wide check it redirects
 * is false. Every output and feedback channel is muted while the level from method_8293 is a
 * dreamspace dimension. In dystopic_upbring, the block state at a froglight command's target is
 * recorded before the command runs and handed on afterwards. The HEAD and RETURN hooks share two
 * per-instance fields, so they must bracket the same performCommand call.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.encounter.DystopicUpbringEncounterFlow;
import dev.dorrario.dreamshift.dreamspace.encounter.DystopicUpbringFroglightCommand;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import net.minecraft.class_1918;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Covers command blocks and minecart command blocks once they execute
 * their shared {@link class_1918} logic.
 */
@Mixin(class_1918.class)
public abstract class BaseCommandBlockDystopianStudioMixin {

	/**
	 * Target parsed from the command text at the start of performCommand; null whenever the
	 * current command is not a recognised froglight command in dystopic_upbring.
	 */
	@Unique
	private class_2338 dreamshift$froglightTarget;

	/**
	 * Block state read at the target before the command ran; always set and cleared together with
	 * the target field.
	 */
	@Unique
	private class_2680 dreamshift$froglightStateBefore;

	@Shadow
	public abstract class_3218 method_8293();

	@Shadow
	public abstract String method_8289();

	@Inject(method = "performCommand", at = @At("HEAD"))
	private void dreamshift$captureFroglightTarget(class_1937 commandLevel,
			CallbackInfoReturnable<Boolean> cir) {
		// Both fields are cleared first, so a call that threw before RETURN, or that returns early
		// below, cannot leave a stale target for the next call.
		dreamshift$froglightTarget = null;
		dreamshift$froglightStateBefore = null;
		class_3218 level = this.method_8293();
		if (level == null || !dreamshift$isDystopicUpbring()) {
			return;
		}

		// A null result means the command text is not recognised, which leaves both fields null
		// and makes the RETURN hook do nothing.
		class_2338 target = DystopicUpbringFroglightCommand.target(this.method_8289());
		if (target == null) {
			return;
		}
		dreamshift$froglightTarget = target;
		dreamshift$froglightStateBefore = level.method_8320(target);
	}

	@Inject(method = "performCommand", at = @At("RETURN"))
	private void dreamshift$playFroglightImpact(class_1937 commandLevel,
			CallbackInfoReturnable<Boolean> cir) {
		// The fields are copied and cleared before calling out, so the captured state never
		// outlives this performCommand call.
		class_2338 target = dreamshift$froglightTarget;
		class_2680 before = dreamshift$froglightStateBefore;
		dreamshift$froglightTarget = null;
		dreamshift$froglightStateBefore = null;
		class_3218 level = this.method_8293();
		// The level is read again rather than stored; the callee gets the pre-command state and
		// can compare it with what is there now.
		if (target != null && before != null && level != null) {
			DystopicUpbringEncounterFlow.onCommandBlockTargetChanged(level, target, before);
		}
	}

	/**
	 * Replaces the server-wide switch inside performCommand: the result of method_3812 still
	 * allows execution, and either named dreamspace world allows it even when that result is
	 * false.
	 */
	@Redirect(method = "performCommand", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/MinecraftServer;isCommandBlockEnabled()Z"))
	private boolean dreamshift$allowAuthoredDreamspaceCommandBlocks(MinecraftServer server) {
		return server.method_3812() || dreamshift$isDystopianStudio() || dreamshift$isDystopicUpbring();
	}

	@Inject(method = "sendSystemMessage", at = @At("HEAD"), cancellable = true)
	private void dreamshift$suppressStoredOutput(class_2561 message, CallbackInfo ci) {
		if (dreamshift$suppressesCommandBlockOutput()) {
			ci.cancel();
		}
	}

	/**
	 * acceptsSuccess, acceptsFailure and shouldInformAdmins all answer false inside a dreamspace
	 * dimension; outside one, each returns without touching the original result.
	 */
	@Inject(method = "acceptsSuccess", at = @At("HEAD"), cancellable = true)
	private void dreamshift$suppressSuccessFeedback(CallbackInfoReturnable<Boolean> cir) {
		if (dreamshift$suppressesCommandBlockOutput()) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "acceptsFailure", at = @At("HEAD"), cancellable = true)
	private void dreamshift$suppressFailureFeedback(CallbackInfoReturnable<Boolean> cir) {
		if (dreamshift$suppressesCommandBlockOutput()) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "shouldInformAdmins", at = @At("HEAD"), cancellable = true)
	private void dreamshift$suppressAdminFeedback(CallbackInfoReturnable<Boolean> cir) {
		if (dreamshift$suppressesCommandBlockOutput()) {
			cir.setReturnValue(false);
		}
	}

	/**
	 * A null level leaves output enabled; otherwise the level key from method_27983 decides.
	 */
	private boolean dreamshift$suppressesCommandBlockOutput() {
		class_3218 level = this.method_8293();
		return level != null && DreamspaceDimensions.isDreamspaceDimension(level.method_27983());
	}

	private boolean dreamshift$isDystopianStudio() {
		class_3218 level = this.method_8293();
		// Looks up the loaded dreamspace world for this server and level key and compares its id;
		// an empty Optional or null level gives false.
		return level != null && DreamspaceWorldManager.getLoadedWorld(level.method_8503(), level.method_27983())
				.map(world -> world.id().equals(Dreamshift.id("dystopian_studio")))
				.orElse(false);
	}

	@Unique
	private boolean dreamshift$isDystopicUpbring() {
		class_3218 level = this.method_8293();
		return level != null && DreamspaceWorldManager.getLoadedWorld(level.method_8503(), level.method_27983())
				.map(world -> world.id().equals(Dreamshift.id("dystopic_upbring")))
				.orElse(false);
	}
}
