// Stand-in for Minecraft's `OwnableEntity` (host): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_(); // getOwnerUUID
}
