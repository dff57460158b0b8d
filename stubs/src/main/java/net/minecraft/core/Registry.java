// Host stand-in for one of Minecraft's registries: ids to values and back, filled when the
// launcher fires the registry events.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final String name;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final ResourceLocation fallbackId;

    public Registry(String name, ResourceLocation fallbackId) {
        this.name = name;
        this.fallbackId = fallbackId;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate " + name + " id " + id);
        byValue.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    /** The value under that id, or the registry's fallback (air for blocks) when there is none. */
    public T get(ResourceLocation id) {
        return byId.containsKey(id) ? byId.get(id) : byId.get(fallbackId);
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public String toString() {
        return name;
    }
}
