/*
 * Reads the mod's compiled classes and its mixin configs with ASM, without loading any class, and
 * checks that the two agree. A walk first gathers every class marked as a mixin and every type
 * cast to without an instanceof test. Each mixin named in a config listed by fabric.mod.json is
 * then matched against its target's bytecode: shadows, accessors and injector method names with
 * fitting signatures. Mismatches are gathered and asserted at the end.
 */
package dev.dorrario.dreamshift.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.*;
import dev.dorrario.dreamshift.Dreamshift;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.util.Annotations;

// @Mixin is class-retained, so mixins and targets are read as bytecode, as Mixin reads them.
class MixinConfigTest {
    /**
     * All mismatches are gathered here and asserted once, so a failure lists every broken mixin
     * together.
     */
    private final List<String> problems = new ArrayList<>();
    /**
     * Filled during the class walk, which must finish before check reads it.
     */
    private final Set<String> castTo = new HashSet<>();

    @Test
    void everyMixinIsConfiguredAndResolvesAgainstItsTarget() throws Exception {
        Set<String> declared = new TreeSet<>(), configured = new TreeSet<>();
        // Walks the location the Dreamshift class was loaded from, taking every .class file
        // beneath it.
        try (Stream<Path> files = Files.walk(Path.of(Dreamshift.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                ClassNode c = node(Files.newInputStream(file));
                // The invisible lookup matches how a class-retained annotation is stored in
                // bytecode.
                if (Annotations.getInvisible(c, Mixin.class) != null) declared.add(c.name);
                // Types cast to without an instanceof test first: an accessor among them must be implemented.
                for (MethodNode m : c.methods) {
                    // Reset for each method; an instanceof only exempts casts that come after it
                    // in that method's instruction list, whatever the control flow.
                    Set<String> tested = new HashSet<>();
                    for (AbstractInsnNode i : m.instructions) {
                        if (i instanceof TypeInsnNode t && t.getOpcode() == Opcodes.INSTANCEOF) tested.add(t.desc);
                        else if (i instanceof TypeInsnNode t && t.getOpcode() == Opcodes.CHECKCAST && !tested.contains(t.desc)) castTo.add(t.desc);
                    }
                }
            }
        }
        // Each entry of the mixins array names a config resource on the classpath.
        for (JsonElement config : json("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject json = json(config.getAsString());
            String pkg = json.get("package").getAsString().replace('.', '/') + "/";
            // Every top-level array in a config is read as a list of mixin names, whatever its
            // key, while scalar keys such as package give nothing. For example, package a.b and
            // name client.Foo become a/b/client/Foo.
            for (var side : json.entrySet()) {
                for (JsonElement name : side.getValue().isJsonArray() ? side.getValue().getAsJsonArray() : new JsonArray()) {
                    String mixin = pkg + name.getAsString().replace('.', '/');
                    configured.add(mixin);
                    check(node(resource(mixin + ".class")));
                }
            }
        }
        // Both sets are sorted, so a mismatch shows in name order which classes are marked but
        // unlisted or listed but unmarked.
        assertEquals(declared, configured);
        assertEquals(List.of(), problems);
    }

    private static InputStream resource(String name) {
        return MixinConfigTest.class.getClassLoader().getResourceAsStream(name);
    }

    private static JsonObject json(String name) {
        return JsonParser.parseReader(new InputStreamReader(resource(name))).getAsJsonObject();
    }

    private static ClassNode node(InputStream in) throws IOException {
        ClassNode node = new ClassNode();
        // The stream is closed once read, and flags 0 keep method code, which the instruction
        // scans need.
        try (in) {
            new ClassReader(in).accept(node, 0);
        }
        return node;
    }

    private void check(ClassNode mixin) throws IOException {
        // Pseudo mixins are skipped entirely, with no member checks at all.
        if (Annotations.getInvisible(mixin, Pseudo.class) != null) return;
        // A mixin may name several targets, and each one is checked on its own.
        for (Type type : Annotations.<Type>getValue(Annotations.getInvisible(mixin, Mixin.class), "value", true)) {
            String at = mixin.name + " -> " + type.getInternalName() + ": ";
            ClassNode target = node(resource(type.getInternalName() + ".class"));
            Set<String> members = new HashSet<>();
            // Follows the superclass chain until a java/ class, gathering direct interfaces,
            // fields as name:descriptor and methods as name plus descriptor; members of JDK
            // superclasses are not included.
            for (ClassNode t = target; t != null; t = t.superName.startsWith("java/") ? null : node(resource(t.superName + ".class"))) {
                members.addAll(t.interfaces);
                t.fields.forEach(f -> members.add(f.name + ":" + f.desc));
                t.methods.forEach(m -> members.add(m.name + m.desc));
            }
            // A mixin cast to somewhere else must appear among the interfaces in the target's
            // class chain.
            if (castTo.contains(mixin.name) && !members.contains(mixin.name)) problems.add(at + "not implemented");
            for (FieldNode f : mixin.fields) {
                // A shadowed field must match the target's name and descriptor exactly.
                if (Annotations.getVisible(f, Shadow.class) != null && !members.contains(f.name + ":" + f.desc)) problems.add(at + f.name);
            }
            for (MethodNode h : mixin.methods) {
                for (AnnotationNode a : h.visibleAnnotations == null ? List.<AnnotationNode>of() : h.visibleAnnotations) {
                    // A shadowed method must match name and descriptor. An accessor's value names
                    // a field whose descriptor must equal the accessor method's return type.
                    if (a.desc.endsWith("/Shadow;") && !members.contains(h.name + h.desc)
                            || a.desc.endsWith("/Accessor;") && !members.contains(Annotations.getValue(a) + ":" + Type.getReturnType(h.desc))) problems.add(at + h.name);
                    // Only the part before the parenthesis is compared by name, and only methods
                    // declared on the target itself count; fits decides the rest.
                    for (String method : Annotations.<String>getValue(a, "method", true)) {
                        if (target.methods.stream().noneMatch(m -> m.name.equals(method.split("\\(")[0]) && fits(a, h, m))) problems.add(at + method);
                    }
                }
            }
        }
    }

    // @Inject takes all of the target's arguments or none, then CallbackInfoReturnable exactly when the target
    // returns a value; a @Redirect's call is in the target's body; @ModifyVariable changes one of its arguments.
    private static boolean fits(AnnotationNode injector, MethodNode h, MethodNode m) {
        // p holds the handler's parameter types, args the target method's.
        Type[] p = Type.getArgumentTypes(h.desc), args = Type.getArgumentTypes(m.desc);
        // The handler and the target must both be static or both instance methods.
        if (((h.access ^ m.access) & Opcodes.ACC_STATIC) != 0) return false;
        // The handler's first parameter must equal its return type and match one of the target's
        // argument types.
        if (injector.desc.endsWith("/ModifyVariable;")) return p[0].equals(Type.getReturnType(h.desc)) && Arrays.asList(args).contains(p[0]);
        if (injector.desc.endsWith("/Redirect;")) {
            // The at target is compared in the form Lowner;name descriptor, for example
            // Lnet/minecraft/Foo;bar(I)V.
            String call = Annotations.getValue(Annotations.<AnnotationNode>getValue(injector, "at"), "target");
            return Arrays.stream(m.instructions.toArray()).anyMatch(i -> i instanceof MethodInsnNode c && call.equals("L" + c.owner + ";" + c.name + c.desc));
        }
        // Finds the first parameter in the CallbackInfo family; CallbackInfoReturnable also
        // matches this test.
        int ci = 0;
        while (!p[ci].getDescriptor().contains("/callback/CallbackInfo")) ci++;
        // For a target (I, String) returning boolean, a handler (I, String,
        // CallbackInfoReturnable) or one with only CallbackInfoReturnable fits, but (I,
        // CallbackInfoReturnable) does not.
        return (ci == 0 || Arrays.equals(Arrays.copyOf(p, ci), args))
                && (Type.getReturnType(m.desc) != Type.VOID_TYPE) == p[ci].equals(Type.getType(CallbackInfoReturnable.class));
    }
}
