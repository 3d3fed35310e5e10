// Stand-in for Minecraft's `DamageSource` (host): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** What dealt damage: its type, the entity responsible and the entity that struck directly. */
public class DamageSource {
    private final DamageType type;
    private final Entity causing;
    private final Entity direct;

    public DamageSource(DamageType type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    public DamageSource(DamageType type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(DamageType type) {
        this(type, null, null);
    }

    public DamageType m_269415_() { return type; } // type

    public Entity m_7639_() { return causing; } // getEntity

    public Entity m_7640_() { return direct; } // getDirectEntity

    public String m_19385_() { return type.f_268677_(); } // getMsgId

    public boolean m_269533_(TagKey<DamageType> tag) { return type.tags().contains(tag); } // is(tag)

    @Override
    public String toString() {
        return "DamageSource(" + type.f_268677_() + ")";
    }

}
