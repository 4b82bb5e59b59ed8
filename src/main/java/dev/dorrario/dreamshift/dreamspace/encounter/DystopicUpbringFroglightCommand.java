package dev.dorrario.dreamshift.dreamspace.encounter;

import net.minecraft.class_2338;

/** Reads which block a Dystopic Upbring command block is about to change. */
public final class DystopicUpbringFroglightCommand {
    private DystopicUpbringFroglightCommand() {
    }

    /**
     * The position of the first setblock in the command, e.g. "/setblock 4 70 -12
     * minecraft:ochre_froglight" or one after "execute ... run". Null when there is none or its
     * coordinates are relative (~ or ^), since the command block's own position is not known here.
     */
    public static class_2338 target(String command) {
        if (command == null) {
            return null;
        }
        String[] tokens = command.trim().split("\\s+");
        // Three tokens must follow the keyword, so a setblock too near the end is not read.
        for (int index = 0; index + 3 < tokens.length; index++) {
            String token = tokens[index].startsWith("/") ? tokens[index].substring(1) : tokens[index];
            if (!token.equals("setblock") && !token.equals("minecraft:setblock")) {
                continue;
            }
            try {
                return new class_2338(Integer.parseInt(tokens[index + 1]), Integer.parseInt(tokens[index + 2]), Integer.parseInt(tokens[index + 3]));
            } catch (NumberFormatException exception) {
                return null;
            }
        }
        return null;
    }
}
