// Stand-in for Minecraft's MultiBufferSource (intermediary class_4597): hands out one buffer per render type; nothing is drawn.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 type);

    /** MultiBufferSource.BufferSource */
    class class_4598 implements class_4597 {
        private final Map<class_1921, class_287> buffers = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 type) {
            return buffers.computeIfAbsent(type, t -> new class_287());
        }

        /** endBatch: every pending buffer is dropped (there is no GPU to draw them). */
        public void method_22993() {
            buffers.clear();
        }

        /** endBatch for one render type */
        public void method_22994(class_1921 type) {
            buffers.remove(type);
        }
    }
}
