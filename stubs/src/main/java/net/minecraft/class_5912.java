// Stand-in for Minecraft's ResourceProvider (intermediary class_5912): opens a resource by id.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface class_5912 {
    InputStream open(class_2960 id) throws IOException;

    /** Host-side: the client's assets, read from the classpath under assets/<namespace>/<path>. */
    static class_5912 classpathAssets() {
        return id -> {
            InputStream stream = class_5912.class.getResourceAsStream("/assets/" + id.method_12836() + "/" + id.method_12832());
            if (stream == null) {
                throw new FileNotFoundException(id.toString());
            }
            return stream;
        };
    }
}
