// Stand-in for Minecraft's SimpleParticleType (intermediary class_2400): a particle kind without options.
package net.minecraft;

public class class_2400 {
    class_2400() {
    }
}
