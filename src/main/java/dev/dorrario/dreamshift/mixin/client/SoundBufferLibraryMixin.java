/*
 * Intercepts stream requests in the target sound library. Each request first claims an offset from
 * ScriptedSoundtrackClient. When that offset is positive and the stream is not looping, the hook
 * returns its own future. That future opens the resource through field_18943 on the executor from
 * class_156.method_18349 and wraps it in class_4228 and then in SkippingAudioStream. All other
 * requests continue into the vanilla method.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.music.ScriptedSoundtrackClient;
import dev.dorrario.dreamshift.client.music.SkippingAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_4228;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5912;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4237.class)
public abstract class SoundBufferLibraryMixin {
    @Shadow @Final private class_5912 field_18943;

    // For a non-looping stream with a pending scripted-soundtrack offset, open
    // the resource directly and wrap it in a stream that skips the first
    // offsetTicks of audio.
    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void dreamshift$openOffsetStream(class_2960 path, boolean looping, CallbackInfoReturnable<CompletableFuture<class_4234>> callback) {
        // The claim runs on every request, including looping ones that then fall through, so it
        // takes place even when the offset goes unused. A zero or negative offset leaves loading
        // to vanilla.
        int offsetTicks = ScriptedSoundtrackClient.claimNextStreamOffsetTicks();
        if (offsetTicks <= 0 || looping) {
            return;
        }

        // I/O failures complete the future exceptionally.
        callback.setReturnValue(CompletableFuture.supplyAsync(() -> {
            try {
                InputStream input = this.field_18943.open(path);
                // The opened input is not closed here; it stays inside the returned stream.
                return new SkippingAudioStream(new class_4228(input), offsetTicks);
            } catch (IOException exception) {
                // The original IOException stays as the cause, so code joining the future can
                // reach it through getCause.
                throw new CompletionException(exception);
            }
        }, class_156.method_18349()));
    }
}
