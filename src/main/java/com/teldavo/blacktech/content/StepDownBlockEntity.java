/*
 * Stores an amount, made, that enters through takeStrong on the back face and leaves each server
 * tick through SunPower.give on the front face. SunRules sets the grades by kind, caps intake per
 * game tick using used and usedAt, and converts what is taken. tell shows throughput over 20-tick
 * windows from inLast and outLast. Only made is saved.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StepDownBlockEntity extends BlockEntity implements StrongStore, ImmortalStore {
    private static final String TAG_MADE = "Made";

    private long made;
    /**
     * used is what was taken during game time usedAt; -1 in usedAt means nothing has been taken
     * yet.
     */
    private long used;
    private long usedAt = -1;
    private long inSince;
    private long outSince;
    private long inLast;
    private long outLast;
    private int clock;
    private int warnClock;
    private int meeting = 0;

    public StepDownBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSun.STEP_DOWN_TYPE.get(), pos, state);
    }

    public int kind() {
        return m_58900_().m_60734_() instanceof StepDownBlock block ? block.kind() : 0;
    }

    private Direction front() {
        BlockState state = m_58900_();
        return state.m_61138_(StepDownBlock.FACING) ? state.m_61143_(StepDownBlock.FACING) : Direction.DOWN;
    }

    private Direction back() {
        return front().m_122424_();
    }

    public void serverTick() {
        if (f_58857_ == null || f_58857_.m_5776_()) {
            return;
        }
        // Every 20 calls the running counts move to inLast and outLast and restart, e.g. 300 given
        // during one window shows as 300 until the next window closes.
        if (++clock >= 20) {
            clock = 0;
            inLast = inSince;
            outLast = outSince;
            inSince = 0;
            outSince = 0;
        }
        if (warnClock > 0) {
            warnClock--;
        }
        // With nothing stored, meeting is cleared so tell drops an old refusal.
        if (made <= 0) {
            meeting = 0;
            return;
        }
        SunPower.Given given = SunPower.give(f_58857_, f_58858_, front(), SunRules.gives(kind()), made, null,
                MachineNumbers.sunOverloads);
        meeting = given.meeting();
        if (given.amount() > 0) {
            made -= given.amount();
            outSince += given.amount();
            m_6596_();
        }
        // warnClock limits SunPower.warn to once per 100 ticks while meeting stays 1.
        if (meeting == 1 && warnClock <= 0) {
            warnClock = 100;
            SunPower.warn(f_58857_, f_58858_, front(), SunRules.gives(kind()));
        }
    }

    @Override
    public boolean takesStrong(int grade, Direction face) {
        return face == back() && grade == SunRules.takes(kind());
    }

    @Override
    public long takeStrong(int grade, Direction face, long offered, boolean simulate) {
        if (f_58857_ == null || !takesStrong(grade, face)) {
            return 0;
        }
        long now = f_58857_.m_46467_();
        // A new game time counts as nothing used yet: after taking 40 at time 100, another call at
        // 100 passes 40, while one at 101 passes 0.
        long took = SunRules.stepTaken(offered, usedAt == now ? used : 0, made);
        // Simulated calls change no state.
        if (simulate || took <= 0) {
            return took;
        }
        if (usedAt != now) {
            usedAt = now;
            used = 0;
        }
        used += took;
        // made grows by the stepped-down amount, but inSince grows by the raw amount taken.
        made += SunRules.steppedDown(took);
        inSince += took;
        m_6596_();
        return took;
    }

    @Override
    public boolean takesImmortal() {
        return false;
    }

    @Override
    public long takeImmortal(long offered, boolean simulate) {
        return 0;
    }

    @Override
    public boolean offersImmortal(Direction face) {
        if (SunRules.gives(kind()) != 1) {
            return false;
        }
        // Offers only when the given grade is 1, and then only to a null face or the front.
        return face == null || face == front();
    }

    void tell(Player player) {
        String ns = "teldavo_black_tech";
        Component takes = Component.m_237115_(SunPower.currentKey(SunRules.takes(kind())));
        Component gives = Component.m_237115_(SunPower.currentKey(SunRules.gives(kind())));
        player.m_213846_(Component.m_237110_("message." + ns + ".step_down.holds",
                figure(made), gives, figure(inLast), takes, figure(outLast), gives));
        if (meeting == 1) {
            BlockPos at = f_58858_.m_121945_(front());
            player.m_213846_(Component.m_237110_("message." + ns + ".sun.refused", gives,
                    at.m_123341_(), at.m_123342_(), at.m_123343_()));
        }
    }

    private static String figure(long value) {
        // Groups digits in the default locale, e.g. 1,234,567.
        return String.format("%,d", value);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_MADE, made);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative saved values load as 0; counters, clocks and meeting start over.
        made = Math.max(0, tag.m_128454_(TAG_MADE));
    }
}
