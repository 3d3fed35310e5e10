/*
 * Keeps the level's store groups as saved data: got or created per server level under NAME, and
 * persisted as StoreGroupRules' flat long array. Each method packs BlockPos values into longs and
 * delegates to StoreGroupRules. The data is marked dirty only when a tie or untie actually changed
 * the map, so it is written on the next save. inventory and otherHalf decide what may be tied, and
 * members also prunes loaded members that no longer qualify.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/**
 * The stores tied together in a level, kept as saved data.
 */
public class StoreGroups extends net.minecraft.world.level.saveddata.SavedData {

    static final String TAG_GROUPS = "Groups";
    public static final String NAME = "teldavo_black_tech_store_groups";

    /** Each group's main position mapped to its members, all packed. */
    private final java.util.Map<Long, java.util.List<Long>> groups = new java.util.LinkedHashMap<>();

    public static StoreGroups of(net.minecraft.server.level.ServerLevel level) {
        return level.m_8895_().m_164861_(StoreGroups::load, StoreGroups::new, NAME);
    }

    static StoreGroups load(net.minecraft.nbt.CompoundTag tag) {
        StoreGroups data = new StoreGroups();
        // StoreGroupRules.load clears the map first and drops corrupt or undersized runs.
        StoreGroupRules.load(tag.m_128467_(TAG_GROUPS), data.groups);
        return data;
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128388_(TAG_GROUPS, StoreGroupRules.save(groups));
        return tag;
    }

    // --- membership ---

    /** Whether a block may join: a block entity, other than a screen, offering an item handler without a
     *  side or on any side. */
    public static boolean inventory(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        // Screens are refused even when they expose an item handler.
        if (be == null || be instanceof ScreenBlockEntity) return false;
        // The side-less query comes first; failing that, each of the six faces is tried.
        if (be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent()) return true;
        for (Direction side : Direction.values())
            if (be.getCapability(ForgeCapabilities.ITEM_HANDLER, side).isPresent()) return true;
        return false;
    }

    /** The other half of a double chest.
     *  @param state the block the player marked
     *  @param pos its position
     *  @return the other half's position, or {@code null} for a single chest or anything else */
    public static BlockPos otherHalf(net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        // Only a chest block that has the type property with a value other than SINGLE has a
        // partner.
        if (!(state.m_60734_() instanceof ChestBlock) || !state.m_61138_(ChestBlock.f_51479_)
                || state.m_61143_(ChestBlock.f_51479_) == net.minecraft.world.level.block.state.properties.ChestType.SINGLE)
            return null;
        // The partner lies one block over, in the direction ChestBlock gives for this half's
        // state.
        return pos.m_121945_(ChestBlock.m_51584_(state));
    }

    public boolean tied(BlockPos pos) {
        return StoreGroupRules.mainOf(groups, pos.m_121878_()) != null;
    }

    /** The main of the group {@code placed} is in, or {@code placed} itself if it is in none. */
    public BlockPos anchor(BlockPos placed) {
        return BlockPos.m_122022_(StoreGroupRules.anchor(groups, placed.m_121878_()));
    }

    public int tie(BlockPos marked, BlockPos other, boolean inReach) {
        int code = StoreGroupRules.tie(groups, marked.m_121878_(), other.m_121878_(), inReach);
        // Only a new tie marks the data dirty; ALREADY and every refusal leave the map untouched.
        if (code == StoreGroupRules.TIED) m_77762_();
        return code;
    }

    public int untie(BlockPos pos) {
        int code = StoreGroupRules.untie(groups, pos.m_121878_());
        // NOT_TIED means the map was not changed, so nothing is marked.
        if (code == StoreGroupRules.UNTIED) m_77762_();
        return code;
    }

    public int size(BlockPos pos) {
        return StoreGroupRules.size(groups, pos.m_121878_());
    }

    /** The group's members; a loaded member that no longer holds an inventory is untied and left out,
     *  while {@code pos} itself always stays. */
    public java.util.List<BlockPos> members(Level level, BlockPos pos) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        boolean pruned = false;
        for (long member : StoreGroupRules.members(groups, pos.m_121878_())) {
            BlockPos at = BlockPos.m_122022_(member);
            // Unloaded members are kept without a check because their block entities cannot be
            // read; only a loaded member that fails inventory is untied.
            if (member == pos.m_121878_() || !level.m_46749_(at) || inventory(level, at))
                out.add(at);
            else pruned |= StoreGroupRules.untie(groups, member) == StoreGroupRules.UNTIED;
        }
        // Untying during the loop is allowed because the loop walks a copy taken beforehand, even
        // though untie may re-key the group.
        if (pruned) m_77762_();
        return out;
    }
}
