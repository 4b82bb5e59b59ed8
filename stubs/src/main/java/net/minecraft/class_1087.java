// Stand-in for Minecraft's BakedModel (intermediary class_1087): only what Dreamshift calls or implements.
package net.minecraft;

import java.util.List;

public interface class_1087 {
    /** getQuads: the quads facing side (null for the quads facing no side). */
    List<class_777> method_4707(class_2680 state, class_2350 side, class_5819 random);

    /** useAmbientOcclusion */
    boolean method_4708();

    /** isGui3d */
    boolean method_4712();

    /** usesBlockLight */
    boolean method_24304();

    /** isCustomRenderer */
    boolean method_4713();

    /** getParticleIcon */
    class_1058 method_4711();

    /** getTransforms */
    class_809 method_4709();

    /** getOverrides */
    class_806 method_4710();
}
