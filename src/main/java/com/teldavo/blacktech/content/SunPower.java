/*
 * Decides what happens when graded power is offered across one face, and delivers it. give() looks
 * at the neighbour and works out whether it takes this grade, a lower grade or Forge Energy. It
 * then lets SunRules.meets choose a meeting code: code 2 breaks the taker (a machine taker burns
 * out instead), any other nonzero code refuses, and code 0 with a matching taker delivers through
 * the grade's own channel. overload and warn only act on a server level, and warn names the grade
 * through currentKey.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * Gives graded power across a face: spirit runs for grade 0, immortal stores for grade 1 and strong
 * stores above, with the meeting rules of {@link SunRules}.
 */
final class SunPower {

    private SunPower() {
    }

    /** One giving over one face: the amount accepted, and the meeting code. */
    record Given(long amount, int meeting) {
    }

    /**
     * Gives up to {@code amount} power of {@code grade} across {@code face}. An overloading meeting
     * burns out a machine taker and breaks any other; otherwise power only goes to a taker of the
     * matching grade.
     */
    static Given give(Level level, BlockPos from, Direction face, int grade, long amount,
                      SpiritRun run, boolean overloads) {
        // A missing level, a non-positive amount or an unknown grade gives nothing, with meeting
        // code 0.
        if (level == null || amount <= 0 || !SunRules.grade(grade)) {
            return new Given(0L, 0);
        }
        BlockPos at = from.m_121945_(face);
        if (!level.m_46749_(at)) {
            return new Given(0L, 0);
        }
        // The taker is checked on the face that looks back at the giver.
        Direction back = face.m_122424_();
        BlockState state = level.m_8055_(at);
        BlockEntity taker = level.m_7702_(at);
        boolean matching = takes(state, taker, back, grade);
        boolean lower = takesLower(state, taker, back, grade);
        // Both checks are made before meets is called, so overloads can act on a taker that takes
        // only lower grades or Forge Energy.
        int meeting = SunRules.meets(matching, lower, overloads);
        if (meeting == 2) {
            if (taker instanceof MachineBlockEntity machine) machine.fry(); else overload(level, at, state);
            return new Given(0L, meeting);
        }
        // Even meeting code 0 delivers only to a matching taker.
        if (meeting != 0 || !matching) {
            return new Given(0L, meeting);
        }
        long given = 0;
        if (grade == 0) {
            given = SpiritRun.give(level, from, face, run, amount, false, false);
        } else if (grade == 1) {
            // Grade 1 delivers only to an ImmortalStore, and higher grades only to a StrongStore.
            // Any other taker leaves given at 0.
            if (taker instanceof ImmortalStore port) {
                given = port.takeImmortalFrom(back, amount, false);
            }
        } else if (taker instanceof StrongStore port) {
            given = port.takeStrong(grade, back, amount, false);
        }
        // The reported amount is clamped into the range from zero to the amount asked. A taker
        // reporting 150 of 100 counts as 100, and a negative report counts as 0.
        return new Given(Math.max(0, Math.min(amount, given)), 0);
    }

    /** Whether this face takes power of {@code grade}: a spirit wire or spirit store for grade 0, an
     * immortal store for grade 1, a strong store above. */
    static boolean takes(BlockState state, BlockEntity taker, Direction face, int grade) {
        if (grade == 0) {
            // A spirit wire state settles the answer through its face alone, and no store is
            // consulted.
            if (Wires.wire(state, WireRules.SE) != null) {
                return Wires.carries(state, face, WireRules.SE);
            }
            SpiritualEnergy acc = SpiritRun.store(taker, face);
            return acc != null && acc.canReceive();
        }
        if (grade == 1) {
            // An immortal store must both take immortal power and offer it on this face.
            return taker instanceof ImmortalStore s && s.takesImmortal() && s.offersImmortal(face);
        }
        return taker instanceof StrongStore s && s.takesStrong(grade, face);
    }

    /** Whether this face takes Forge Energy or power of any grade below {@code grade}. */
    static boolean takesLower(BlockState state, BlockEntity taker, Direction face, int grade) {
        // A Forge Energy receiver on this face always counts as lower, whatever the grade.
        if (taker != null) {
            IEnergyStorage energy = taker.getCapability(ForgeCapabilities.ENERGY, face).orElse(null);
            if (energy != null && energy.canReceive()) {
                return true;
            }
        }
        // For grade 0 the loop is empty, so only Forge Energy counts. For grade 2 it tries grades
        // 0 and 1.
        for (int lower = 0; lower < grade; lower++) {
            if (takes(state, taker, face, lower)) {
                return true;
            }
        }
        return false;
    }

    /** Breaks the block at {@code at}, with sound and particles, unless it is immortal. */
    static void overload(Level level, BlockPos at, BlockState state) {
        // Client levels and immortal block states are left unbroken.
        if (!(level instanceof ServerLevel server) || ImmortalBlocks.isImmortal(state)) {
            return;
        }
        server.m_46961_(at, false);
        server.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.0f, 1.2f);
        server.m_8767_(ParticleTypes.f_123813_, at.m_123341_() + 0.5, at.m_123342_() + 0.5,
                at.m_123343_() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /** Marks a refused giving with sound and particles at the taker and tells players within 20
     * blocks the grade and position. */
    static void warn(Level level, BlockPos from, Direction face, int grade) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        BlockPos at = from.m_121945_(face);
        server.m_5594_(null, at, SoundEvents.f_12374_, SoundSource.BLOCKS, 0.6f, 0.8f);
        server.m_8767_(ParticleTypes.f_123755_, at.m_123341_() + 0.5, at.m_123342_() + 0.5,
                at.m_123343_() + 0.5, 4, 0.2, 0.2, 0.2, 0.0);
        Component line = Component.m_237110_("message.teldavo_black_tech.sun.refused",
                Component.m_237115_(currentKey(grade)), at.m_123341_(), at.m_123342_(), at.m_123343_());
        // The squared radius is compared with the squared distance to the taker's centre, so no
        // root is taken.
        double r2 = 20.0 * 20.0;
        for (ServerPlayer player : server.m_6907_()) {
            if (player.m_20275_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5) <= r2) {
                // The line goes only to players within the radius; true is passed with it.
                player.m_5661_(line, true);
            }
        }
    }

    /** The translation key of a grade's current unit. */
    static String currentKey(int grade) {
        // The key is built from the word SunRules gives for this grade.
        return "unit.teldavo_black_tech." + SunRules.currentWord(grade);
    }
}
