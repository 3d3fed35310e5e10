// Stand-in for Minecraft's `FlyingPathNavigation` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canFloat;

    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void m_26440_(boolean on) { this.canOpenDoors = on; } // setCanOpenDoors

    public void m_26443_(boolean on) { this.canFloat = on; } // setCanFloat? (passes through doors/floats)
}
