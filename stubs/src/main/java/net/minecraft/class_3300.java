// Stand-in for Minecraft's ResourceManager (intermediary class_3300): finds pack files by id and lists them by folder.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface class_3300 {
    /** getResource: the file with this id from the topmost pack that has one. */
    Optional<class_3298> method_14486(class_2960 id);

    /** listResources: the files under the folder (e.g. "dreamspaces") in every namespace whose id passes the filter, sorted by id. */
    Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter);
}
