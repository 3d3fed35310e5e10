// Stand-in for Minecraft's `DefaultAttributes` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Attribute suppliers by entity type (filled from the attribute creation event). */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /** The type's attributes; players get the player set, unknown types the living set. */
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) { // getSupplier
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s != null) return s;
        if (type == net.minecraft.world.entity.player.Player.TYPE) return net.minecraft.world.entity.player.Player.m_36340_().m_22265_();
        return LivingEntity.m_21183_().m_22265_();
    }

    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); } // hasSupplier

    /** Host side: records the attributes given for a type. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
