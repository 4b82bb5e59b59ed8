// Stand-in for authlib's PropertyMap: a multimap from property name to properties.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> entries = new LinkedHashMap<>();

    public Collection<Property> get(String name) {
        // Returns a read-only copy; authlib's multimap returns a live, writable view.
        return List.copyOf(entries.getOrDefault(name, List.of()));
    }

    public boolean put(String name, Property property) {
        return entries.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }

    public Collection<Property> values() {
        return entries.values().stream().flatMap(List::stream).toList();
    }
}
