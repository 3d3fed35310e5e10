// Stand-in for Forge's `CapabilityProvider` (host): base of block entities, entities and stacks that hand out
// capabilities. Subclasses override getCapability; invalidateCaps/reviveCaps mark whether they may.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public abstract class CapabilityProvider<B extends ICapabilityProviderImpl<B>> implements ICapabilityProviderImpl<B> {
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
    }

    protected CapabilityProvider(Class<B> baseClass, boolean isLazy) {
    }

    protected final void gatherCapabilities() {
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return LazyOptional.empty();
    }

    public boolean areCapsCompatible(CapabilityProvider<B> other) {
        return true;
    }

    @Override
    public void invalidateCaps() {
        valid = false;
    }

    @Override
    public void reviveCaps() {
        valid = true;
    }

    protected final boolean capsValid() {
        return valid;
    }
}
