package com.teldavo.blacktech.content;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Qi-link grid of one level: links from switches to their targets — {@link QiSwitchable}
 * blocks or machines — plus which switches are on.
 */
public class QiLinks extends SavedData {

    public static final String NAME = "teldavo_black_tech_qi_links";
    static final String TAG_LINKS = "Links";

    private final Map<Long, Set<Long>> links = new LinkedHashMap<>();  // switch → targets
    private final Set<Long> on = new HashSet<>();                      // switches currently on

    public static QiLinks of(ServerLevel level) {
        return level.m_8895_().m_164861_(QiLinks::load, QiLinks::new, NAME);
    }

    static QiLinks load(CompoundTag tag) {
        QiLinks links = new QiLinks();
        QiLinkRules.load(tag.m_128467_(TAG_LINKS), links.links, links.on);
        return links;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_(TAG_LINKS, QiLinkRules.save(links, on));
        return tag;
    }

    /** What a Qi-link can target: a {@link QiSwitchable} block, or a machine. */
    public static boolean linkable(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof QiSwitchable
                || level.m_7702_(pos) instanceof MachineBlockEntity;
    }

    /** Toggle the {@code sw} → {@code target} link; see {@link QiLinkRules#toggle}. */
    public int toggle(BlockPos sw, BlockPos target) {
        int result = QiLinkRules.toggle(links, sw.m_121878_(), target.m_121878_());
        if (result != QiLinkRules.FULL) m_77762_();
        return result;
    }

    /** Is the switch at {@code sw} on? */
    public boolean switchedOn(BlockPos sw) {
        return on.contains(sw.m_121878_());
    }

    /** Is {@code target} charged by any switch that's on? */
    public boolean signalled(BlockPos target) {
        return !on.isEmpty() && QiLinkRules.signalled(links, on, target.m_121878_());
    }

    /** Forget a switch and its link. */
    public void dropSwitch(BlockPos sw) {
        if (QiLinkRules.dropSwitch(links, on, sw.m_121878_())) m_77762_();
    }

    /** Bring this endpoint to this switch's state. Used when a link is made. */
    public void match(ServerLevel level, BlockPos sw, BlockPos target) {
        drive(level, target, switchedOn(sw));
    }

    /** The switch flipped: remember it and push the new state out its links. */
    public void flip(ServerLevel level, BlockPos sw, boolean state) {
        long key = sw.m_121878_();
        boolean changed = state ? on.add(key) : on.remove(key);
        for (long target : QiLinkRules.targets(links, key)) {
            BlockPos at = BlockPos.m_122022_(target);
            if (!level.m_46749_(at)) continue;  // unloaded targets keep their link
            if (!drive(level, at, state)) changed |= QiLinkRules.dropTarget(links, target);
        }
        if (changed) m_77762_();
    }

    /** Charge one endpoint: {@code false} means it is no longer a linkable block, and its link
     *  is dead. */
    private static boolean drive(ServerLevel level, BlockPos at, boolean state) {
        BlockState here = level.m_8055_(at);
        if (here.m_60734_() instanceof QiSwitchable switchable) {
            switchable.qiSwitch(level, at, here, state);
            return true;
        }
        return level.m_7702_(at) instanceof MachineBlockEntity;
    }
}
