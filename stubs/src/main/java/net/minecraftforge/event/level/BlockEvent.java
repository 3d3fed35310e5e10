// Stand-in for Forge's `BlockEvent` (host): an event about a block at a position.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player is about to break a block (cancel to keep it). */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;
        /**
         * exp starts at 0 here, while Forge's BreakEvent constructor sets it to the experience the
         * block would drop if the player can harvest it.
         */
        private int exp;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }

        public int getExpToDrop() {
            return exp;
        }

        public void setExpToDrop(int exp) {
            this.exp = exp;
        }
    }

    /** An entity placed a block (cancel to undo). */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;
        private final BlockState placedAgainst;

        /**
         * Forge builds this event from a BlockSnapshot; this stub takes the position and placed
         * state directly.
         */
        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst, Entity entity) {
            super(level, pos, placedBlock);
            this.entity = entity;
            this.placedAgainst = placedAgainst;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }

        public BlockState getPlacedAgainst() {
            return placedAgainst;
        }
    }

    /** A block changed and is about to tell its neighbours (cancelable). */
    @Cancelable
    public static class NeighborNotifyEvent extends BlockEvent {
        private final boolean forceRedstoneUpdate;

        public NeighborNotifyEvent(LevelAccessor level, BlockPos pos, BlockState state, boolean forceRedstoneUpdate) {
            super(level, pos, state);
            this.forceRedstoneUpdate = forceRedstoneUpdate;
        }

        public boolean getForceRedstoneUpdate() {
            return forceRedstoneUpdate;
        }
    }
}
