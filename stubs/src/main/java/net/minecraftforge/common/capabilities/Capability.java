// Stand-in for Forge's `Capability` (host): a handle for one kind of object a block entity, entity or stack can expose.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public class Capability<T> {
    private final String name;
    private volatile Class<T> type;

    Capability(String name) {
        this.name = name;
    }

    /** The class name the handle was made for. */
    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return type != null;
    }

    void register(Class<T> registered) {
        type = registered;
    }

    /** The holder, when this is the asked capability; else empty. */
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
