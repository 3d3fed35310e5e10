// Stand-in for Minecraft's `LootParams` (host): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;

/** The inputs of a loot roll (a block's drops). */
public class LootParams {
    /** Collects the inputs. */
    public static class Builder {
        private final ServerLevel level;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel m_287258_() { return level; } // getLevel
    }
}
