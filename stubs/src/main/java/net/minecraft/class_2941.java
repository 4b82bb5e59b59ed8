// Stand-in for Minecraft's EntityDataSerializer (intermediary class_2941): only what Dreamshift calls.
package net.minecraft;

// Values stay in-process here, so a serializer is only the typed key of an entity data slot; nothing
// goes over a wire.
public interface class_2941<T> {
}
