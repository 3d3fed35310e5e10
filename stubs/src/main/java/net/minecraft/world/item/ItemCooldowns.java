// Stand-in for Minecraft's `ItemCooldowns` (host): only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns of a player, counted in ticks. */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>(); // item -> {start, end}
    private int tickCount;

    public boolean m_41519_(Item item) { return m_41521_(item, 0.0F) > 0.0F; } // isOnCooldown

    public float m_41521_(Item item, float partialTick) { // getCooldownPercent
        int[] at = cooldowns.get(item);
        if (at == null) return 0.0F;
        float total = at[1] - at[0];
        float left = at[1] - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41524_(Item item, int ticks) { // addCooldown
        cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
    }

    public void m_41527_(Item item) { cooldowns.remove(item); } // removeCooldown

    public void m_41518_() { // tick
        tickCount++;
        cooldowns.values().removeIf(at -> at[1] <= tickCount);
    }
}
