// Stand-in for Minecraft's AudioStream (intermediary class_4234): decoded PCM audio.
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface class_4234 extends Closeable {
    /** getFormat */
    AudioFormat method_19719();

    /** read: up to capacity bytes of PCM; an empty buffer at the end of the stream. */
    ByteBuffer method_19720(int capacity) throws IOException;
}
