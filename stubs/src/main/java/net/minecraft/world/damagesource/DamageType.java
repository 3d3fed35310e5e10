// Stand-in for Minecraft's `DamageType` (host): only the members this mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;

/** A kind of damage: its message id, exhaustion and the damage type tags it is in. */
public record DamageType(String f_268677_, float f_268644_, Set<TagKey<DamageType>> tags) { // msgId, exhaustion
    public DamageType(String msgId, float exhaustion) {
        this(msgId, exhaustion, new java.util.HashSet<>());
    }
}
