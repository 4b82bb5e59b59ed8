// Stand-in for Minecraft's EffectInstance (intermediary class_280): a post effect program and its named uniforms.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_280 {
    private final String name;
    private final Map<String, class_284> uniforms = new HashMap<>();

    public class_280(String name, List<String> uniformNames) {
        this.name = name;
        uniformNames.forEach(uniform -> uniforms.put(uniform, new class_284(uniform)));
    }

    /** getUniform: null when the program has no uniform of that name. */
    public class_284 method_1271(String name) { return uniforms.get(name); }

    @Override public String toString() { return name; }
}
