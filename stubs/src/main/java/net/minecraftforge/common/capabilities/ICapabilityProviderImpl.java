// Stand-in for Forge's `ICapabilityProviderImpl` (host): a capability provider whose capabilities can be invalidated.
package net.minecraftforge.common.capabilities;

public interface ICapabilityProviderImpl<B extends ICapabilityProviderImpl<B>> extends ICapabilityProvider {
    void invalidateCaps();

    void reviveCaps();
}
