/*
 * Holds the settings of one pipe side's part and converts them to and from a CompoundTag. kind and
 * grade are fixed at construction, with grade clamped through MachineGrades.Rules. The filters,
 * mode, priority and turn stay mutable for callers such as the part menu to edit. save writes only
 * non-default values, and load rebuilds a part, rejecting unknown kinds and bringing stored
 * numbers back into range.
 */
package com.teldavo.blacktech.content;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * What one side of a pipe carries: its kind and grade, its filters, mode, priority and turn.
 */
public final class PipePart {

    public static final String TAG_KIND = "Kind";
    public static final String TAG_GRADE = "Grade";

    public static final String TAG_FILTER = "Filter";
    public static final String TAG_OUT_FILTER = "OutFilter";
    public static final String TAG_MODE = "Mode";
    public static final String TAG_PRIORITY = "Priority";
    public static final String TAG_TURN = "Turn";

    public final int kind;
    public final int grade;

    public final ItemFilters.Read filter = new ItemFilters.Read();
    /** The second filter, used only by parts of kind 3. */
    public final ItemFilters.Read outFilter = new ItemFilters.Read();

    public int mode = 0;
    public int priority;
    public int turn;

    /**
     * save never writes this field, so a loaded part always starts with 0 here.
     */
    public long nextMove;

    public PipePart(int kind, int grade) {
        this.kind = kind;
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
    }

    /** The filter for what this part sends: the out filter for kind 3, the main filter otherwise. */
    public ItemFilters.Read sending() {
        return kind == 3 ? outFilter : filter;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(TAG_KIND, kind);
        tag.m_128405_(TAG_GRADE, grade);
        if (!filter.stack().m_41619_()) {
            tag.m_128365_(TAG_FILTER, filter.stack().m_41739_(new CompoundTag()));
        }
        if (!outFilter.stack().m_41619_()) {
            tag.m_128365_(TAG_OUT_FILTER, outFilter.stack().m_41739_(new CompoundTag()));
        }
        // Zero values are skipped because reading a missing int key from a CompoundTag gives 0, so
        // load restores the same value.
        if (mode != 0) {
            tag.m_128405_(TAG_MODE, mode);
        }
        if (priority != 0) {
            tag.m_128405_(TAG_PRIORITY, priority);
        }
        if (turn != 0) {
            tag.m_128405_(TAG_TURN, turn);
        }
        return tag;
    }

    /** A part from a saved one; {@code null} for a tag whose kind is not 1 to 3. */
    public static PipePart load(CompoundTag tag) {
        // A tag with no Kind reads as 0 and is rejected by the check below.
        int kind = tag.m_128451_(TAG_KIND);
        if (kind < 1 || kind > 3) {
            return null;
        }
        PipePart part = new PipePart(kind, tag.m_128451_(TAG_GRADE));
        part.filter.set(ItemStack.m_41712_(tag.m_128469_(TAG_FILTER)));
        part.outFilter.set(ItemStack.m_41712_(tag.m_128469_(TAG_OUT_FILTER)));
        // floorMod keeps the mode in 0 to 2 for any stored value: -1 becomes 2 and 4 becomes 1.
        part.mode = Math.floorMod(tag.m_128451_(TAG_MODE), 3);
        part.priority = ItemRules.stepped(tag.m_128451_(TAG_PRIORITY), 0);
        // A negative turn read from the tag is raised to 0.
        part.turn = Math.max(0, tag.m_128451_(TAG_TURN));
        return part;
    }
}
