// Stand-in for Minecraft's OggAudioStream (intermediary class_4228): there is no Ogg Vorbis decoder here, so the stream holds no audio.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class class_4228 implements class_4234 {
    /**
     * The format is fixed. The game takes the rate and channels from the file.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100.0F, 16, 2, true, false);
    private final InputStream input;

    public class_4228(InputStream input) {
        this.input = input;
    }

    @Override
    public AudioFormat method_19719() {
        return FORMAT;
    }

    /** Nothing is decoded: the stream ends at once. */
    @Override
    public ByteBuffer method_19720(int capacity) {
        return ByteBuffer.allocate(0);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
