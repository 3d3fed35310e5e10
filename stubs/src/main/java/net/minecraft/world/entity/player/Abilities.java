// Stand-in for Minecraft's `Abilities` (host): only the members this mod calls.
package net.minecraft.world.entity.player;

/** What a player may do: fly, build, take damage; and its speeds. */
public class Abilities {
    public boolean f_35934_; // invulnerable
    public boolean f_35935_; // flying
    public boolean f_35936_; // mayfly
    public boolean f_35937_; // instabuild
    public boolean f_35938_ = true; // mayBuild
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float m_35942_() { return flyingSpeed; } // getFlyingSpeed

    public void m_35943_(float speed) { this.flyingSpeed = speed; } // setFlyingSpeed

    public float m_35947_() { return walkingSpeed; } // getWalkingSpeed

    public void m_35948_(float speed) { this.walkingSpeed = speed; } // setWalkingSpeed
}
