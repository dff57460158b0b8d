// Host stand-in for a block state property: a name and its possible values, first one default.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class Property<T> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
