// Stand-in for Minecraft's PackType (intermediary class_3264): client assets or server data.
package net.minecraft;

public enum class_3264 {
    field_14188("assets"), // CLIENT_RESOURCES
    field_14190("data");   // SERVER_DATA

    private final String directory;

    class_3264(String directory) { this.directory = directory; }

    // host-side: the top folder of this pack type ("assets" or "data").
    public String directory() { return directory; }
}
