// Stand-in for Minecraft's LootTable (intermediary class_52): only the builder Fabric's loot event hands to listeners.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_52 {
    /** LootTable.Builder */
    public static class class_53 {
        private final List<class_55> pools = new ArrayList<>();

        /** withPool: builds the pool and adds it to the table. */
        public class_53 method_336(class_55.class_56 pool) {
            pools.add(pool.method_355());
            return this;
        }

        // Host-side: the pools the table would roll.
        public List<class_55> pools() {
            return pools;
        }
    }
}
