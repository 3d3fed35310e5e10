// Stand-in for Forge's `ICapabilitySerializable` (host): a capability provider saved with its owner.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.INBTSerializable;

public interface ICapabilitySerializable<T extends net.minecraft.nbt.Tag> extends ICapabilityProvider, INBTSerializable<T> {
}
