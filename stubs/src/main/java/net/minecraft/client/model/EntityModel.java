// Stand-in for Minecraft's `EntityModel` (host): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** A model posed from an entity each frame. */
public abstract class EntityModel<T extends Entity> extends Model {
    public float f_102608_; // attackTime
    public boolean f_102609_; // riding
    public boolean f_102610_; // young

    protected EntityModel() {
        this.f_102610_ = false;
    }

    /** Poses the parts from the entity's movement and look. */
    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch); // setupAnim

    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) { // prepareMobModel
    }

    public void m_102624_(EntityModel<T> other) { // copyPropertiesTo
        other.f_102608_ = this.f_102608_;
        other.f_102609_ = this.f_102609_;
        other.f_102610_ = this.f_102610_;
    }
}
