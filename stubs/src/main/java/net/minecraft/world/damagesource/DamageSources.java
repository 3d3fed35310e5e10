// Stand-in for Minecraft's `DamageSources` (host): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Builds damage sources of the common types. */
public class DamageSources {
    private static final DamageSources SHARED = new DamageSources();
    public static final DamageType GENERIC = new DamageType("generic", 0.0F);
    public static final DamageType MOB_ATTACK = new DamageType("mob", 0.1F);
    public static final DamageType LAVA = new DamageType("lava", 0.1F);
    public static final DamageType LIGHTNING = new DamageType("lightningBolt", 0.1F);
    public static final DamageType MAGIC = new DamageType("magic", 0.0F);
    public static final DamageType EXPLOSION = new DamageType("explosion", 0.1F);

    /** The damage sources of a level (one shared set here). */
    public static DamageSources of(Level level) { return SHARED; }

    public DamageSource m_269341_() { return new DamageSource(GENERIC); } // generic

    public DamageSource m_269333_(LivingEntity attacker) { return new DamageSource(MOB_ATTACK, attacker); } // mobAttack

    public DamageSource m_269233_() { return new DamageSource(LAVA); } // lava

    public DamageSource m_269548_() { return new DamageSource(LIGHTNING); } // lightningBolt

    public DamageSource m_269425_() { return new DamageSource(MAGIC); } // magic

    public DamageSource m_269036_(Entity direct, Entity causing) { return new DamageSource(EXPLOSION, direct, causing); } // explosion

}
