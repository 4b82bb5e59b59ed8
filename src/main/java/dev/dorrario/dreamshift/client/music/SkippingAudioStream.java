/*
 * Wraps a decoded audio stream, drops the bytes for the first offsetTicks ticks on the first read,
 * and returns the rest of the buffer that straddles the cut before reading further.
 */
package dev.dorrario.dreamshift.client.music;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_4234;

/**
 * Discards the PCM bytes covering the given tick offset before returning decoded data.
 * Later reads pass straight through to the delegate.
 */
public final class SkippingAudioStream implements class_4234 {
    private static final int DISCARD_CHUNK_BYTES = 65_536;

    private final class_4234 delegate;
    private long bytesToSkip;
    private ByteBuffer carried;

    public SkippingAudioStream(class_4234 delegate, int offsetTicks) {
        this.delegate = delegate;
        AudioFormat format = delegate.method_19719();
        // Ticks become bytes at 20 ticks per second: 40 ticks of 44100 Hz audio is 88200 frames,
        // which at a 4-byte frame is 352800 bytes; negative offsets skip nothing.
        long frames = Math.round(format.getSampleRate() * Math.max(0, offsetTicks) / 20.0D);
        this.bytesToSkip = frames * format.getFrameSize();
    }

    @Override
    public AudioFormat method_19719() {
        return this.delegate.method_19719();
    }

    @Override
    public ByteBuffer method_19720(int capacity) throws IOException {
        skipPendingBytes();
        if (carried != null) {
            ByteBuffer result = carried;
            carried = null;
            return result;
        }
        return delegate.method_19720(capacity);
    }

    private void skipPendingBytes() throws IOException {
        while (bytesToSkip > 0L) {
            // Each discard read asks for at most 64 KiB, but the delegate may return more or less
            // than that.
            int request = (int) Math.min(bytesToSkip, DISCARD_CHUNK_BYTES);
            ByteBuffer decoded = delegate.method_19720(request);
            // If the data ends during skipping, skipping stops and that end result is handed to
            // the caller as it is.
            if (decoded == null || !decoded.hasRemaining()) {
                bytesToSkip = 0L;
                carried = decoded;
                return;
            }

            int available = decoded.remaining();
            if (available <= bytesToSkip) {
                bytesToSkip -= available;
                continue;
            }

            // A buffer that crosses the cut is advanced past the remaining skip and sliced: with
            // 1000 bytes left to skip in a 4096-byte buffer, 3096 bytes are returned first.
            decoded.position(decoded.position() + (int) bytesToSkip);
            bytesToSkip = 0L;
            carried = decoded.slice();
        }
    }

    @Override
    public void close() throws IOException {
        this.delegate.close();
    }
}
