// Stand-in for Architectury API's Mod: a loaded mod's id and version.
package dev.architectury.platform;

public interface Mod {
    String getModId();

    String getVersion();
}
