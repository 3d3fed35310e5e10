/*
 * Classifies a block entity beside a power emitter as a target kind and wraps it as an
 * EmitterRules.Target for the emitter's current. kind rules out some block types first, then
 * checks whether the entity can receive the current through the matching storage. target then
 * builds one anonymous Fed per case: the leading screen, an FE capability, a spiritual capability,
 * or ImmortalStore and emitter accessors. Each wrapper looks up its storage once, when it is
 * built. Fed holds the shared want and offer logic, so each case only says how much it takes, how
 * full it is and how much room it has. target does not recheck the kind it is given; it uses that
 * kind to choose the FE lookup and to gate feeding between emitters.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * Turns a block entity near a power emitter into an {@link EmitterRules.Target}
 * for the emitter's current.
 */
final class EmitterFeed {
    /**
     * Static helpers only; never instantiated.
     */
    private EmitterFeed() {
    }

    /** Which kind of target a block entity is for an emitter of {@code current}:
     *  {@code SCREENS} for a leading screen, {@code EMITTERS} for another
     *  emitter of the same current, {@code STORES} for batteries and energy
     *  cubes that take the current, {@code MACHINES} for anything else that
     *  takes it, and {@code NEVER} for missing or removed entities, cables,
     *  conduits, matter ports, akashic readers and whatever does not take
     *  the current. */
    static int kind(String current, BlockEntity entity) {
        // Checked first so a null entity never reaches the instanceof tests or capability lookups,
        // and an entity for which m_58901_() holds is never fed.
        if (entity == null || entity.m_58901_()) {
            return EmitterRules.NEVER;
        } else if (entity instanceof ScreenBlockEntity screen) {
            // A screen that does not lead is never a target, whatever current it could take.
            return screen.leads() ? EmitterRules.SCREENS : EmitterRules.NEVER;
        } else if (entity instanceof PowerEmitterBlockEntity other) {
            // Emitters are matched before any capability lookup, so they are never classed as
            // STORES or MACHINES, and one of another current is never fed.
            return current.equals(other.current()) ? EmitterRules.EMITTERS : EmitterRules.NEVER;
        } else if (entity instanceof EnergyCableBlockEntity || entity instanceof ImmortalConduitBlockEntity) {
            return EmitterRules.NEVER;
        } else if (entity instanceof MatterPortBlockEntity || entity instanceof AkashicReaderBlockEntity) {
            return EmitterRules.NEVER;
        }
        // store decides both the kind returned and, for FE, whether a capability that can also
        // extract is accepted.
        boolean store = entity instanceof QiBatteryBlockEntity
                || entity instanceof EnergyCubeBlockEntity
                || entity instanceof SpiritualEnergyCubeBlockEntity;
        // E.g. an energy cube that receives FE gives STORES, a furnace-like entity that only
        // receives gives MACHINES, and one that also extracts gives NEVER.
        return takes(current, entity, store) ? (store ? EmitterRules.STORES : EmitterRules.MACHINES) : EmitterRules.NEVER;
    }

    /** Whether the entity can receive {@code current}: FE through a receiving
     *  energy capability, spiritual energy through a receiving spiritual
     *  capability (raw only where a simulated raw unit is accepted), and
     *  immortal energy through an {@link ImmortalStore} that takes it,
     *  power adapters and transformers excepted. */
    private static boolean takes(String current, BlockEntity entity, boolean store) {
        if (EmitterRules.FE.equals(current)) {
            // The same store flag is passed, so a machine exposing a receive-and-extract storage
            // is refused while a cube with the same storage qualifies.
            return energyOf(entity, store) != null;
        }
        if (EmitterRules.spiritual(current)) {
            SpiritualEnergy spirit = spiritOf(entity);
            // For raw current, receive(1L, true, true) is a simulated take of one raw unit, the
            // same argument order target uses; plain SE only needs a receiving capability.
            return spirit != null && (!EmitterRules.raw(current) || spirit.receive(1L, true, true) > 0L);
        }
        // Any current that is neither FE nor spiritual lands here.
        return entity instanceof ImmortalStore immortal && immortal.takesImmortal()
                && !(entity instanceof PowerAdapterBlockEntity) && !(entity instanceof TransformerBlockEntity);
    }

    /** The first energy capability on the block that can receive, asked
     *  without a side first and then on every side. Anything that is not a
     *  store must not also be extractable. Null where there is none. */
    static IEnergyStorage energyOf(BlockEntity entity, boolean store) {
        // A non-store whose unsided capability can also extract is passed over, and the sided ones
        // are tried next.
        IEnergyStorage found = entity.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
        if (found != null && found.canReceive() && (store || !found.canExtract())) {
            return found;
        }
        // The first qualifying side in Direction.values() order wins.
        for (Direction side : Direction.values()) {
            found = entity.getCapability(ForgeCapabilities.ENERGY, side).orElse(null);
            if (found != null && found.canReceive() && (store || !found.canExtract())) {
                return found;
            }
        }
        // Null makes takes false and, in target, every take 0 with an unknown fill.
        return null;
    }

    /** The first spiritual energy capability on the block that can receive,
     *  asked without a side first and then on every side. Null where there
     *  is none. */
    static SpiritualEnergy spiritOf(BlockEntity entity) {
        // The same search as energyOf, but with no extract check and no store flag.
        SpiritualEnergy found = entity.getCapability(BlackTechSpirit.SPIRIT, null).orElse(null);
        if (found != null && found.canReceive()) {
            return found;
        }
        for (Direction side : Direction.values()) {
            found = entity.getCapability(BlackTechSpirit.SPIRIT, side).orElse(null);
            if (found != null && found.canReceive()) {
                return found;
            }
        }
        return null;
    }

    /** Wraps {@code entity} as a target of the given kind for an emitter of
     *  {@code current}. {@code budget} is the worth of one unit, handed to
     *  screens with every take; {@code giverFill} is the feeding emitter's
     *  own fill, which another emitter must stay below to be fed. */
    static EmitterRules.Target target(String current, BlockEntity entity, int kind, long budget, int giverFill) {
        // EMITTERS counts as a store, so a neighbouring FE emitter's storage is found even though
        // it can also extract.
        boolean store = (kind == EmitterRules.STORES || kind == EmitterRules.EMITTERS);
        // Screens are matched before the current, so a screen is wrapped the same way for every
        // current.
        if (entity instanceof ScreenBlockEntity screen) {
            return new Fed(entity, kind, giverFill) {
                // Only a leading screen takes power.
                @Override
                long take(long amount, boolean go) {
                    // leads() is asked again at every take, so a screen that stops leading after
                    // it is wrapped takes nothing.
                    return screen.leads() ? screen.takePower(amount, budget, go) : 0L;
                }

                @Override
                public int fill() {
                    // Fill reads the lead screen's power and capacity, not this screen's own.
                    ScreenBlockEntity lead = screen.lead();
                    return EmitterRules.fill(lead.power(), lead.powerCapacity());
                }

                @Override
                long room() {
                    // Unused by this wrapper, since its own want never reads room.
                    return -1L;
                }

                // A screen wants what it would take of the budget, no more.
                @Override
                public long want(long cap) {
                    // Unlike Fed.want, this skips level() and the per-second scaling: it asks only
                    // for a simulated take of the whole cap, held to the cap. E.g. cap 500 with a
                    // simulated take of 800 asks for 500; with 300, it asks for 300.
                    return entity.m_58901_() ? 0L
                            : Math.min(Math.max(0L, cap), take(cap, true));
                }
            };
        } else if (EmitterRules.FE.equals(current)) {
            // Fetched once when wrapped; with null, every take is 0 and the fill is FILL_UNKNOWN.
            IEnergyStorage energy = energyOf(entity, store);
            return new Fed(entity, kind, giverFill) {
                @Override
                long take(long amount, boolean go) {
                    // receiveEnergy takes an int, so the amount is held to Integer.MAX_VALUE; an
                    // offer of 5,000,000,000 is sent as 2,147,483,647.
                    return energy == null ? 0L
                            : Math.max(0L, energy.receiveEnergy((int) Math.min(Integer.MAX_VALUE, amount), go));
                }

                @Override
                public int fill() {
                    return energy == null ? EmitterRules.FILL_UNKNOWN
                            : EmitterRules.fill(energy.getEnergyStored(), energy.getMaxEnergyStored());
                }

                @Override
                long room() {
                    // A zero or negative maximum reads as unknown room, leaving want unbound by
                    // room; otherwise room is the maximum minus the stored amount, widened to long
                    // and floored at 0.
                    return energy == null || energy.getMaxEnergyStored() <= 0 ? -1L
                            : Math.max(0L, (long) energy.getMaxEnergyStored() - energy.getEnergyStored());
                }
            };
        } else if (EmitterRules.spiritual(current)) {
            SpiritualEnergy spirit = spiritOf(entity);
            // Fixed once, so every take on this target passes the same raw flag.
            boolean raw = EmitterRules.raw(current);
            return new Fed(entity, kind, giverFill) {
                @Override
                long take(long amount, boolean go) {
                    // Held to [0, amount], so a reply larger than the offer never counts as more
                    // than was offered.
                    return spirit == null ? 0L : Math.max(0L, Math.min(amount, spirit.receive(amount, raw, go)));
                }

                @Override
                public int fill() {
                    return spirit == null ? EmitterRules.FILL_UNKNOWN : EmitterRules.fill(spirit.stored(), spirit.capacity());
                }

                @Override
                long room() {
                    // Same rule as the FE room: a non-positive capacity is unknown, otherwise
                    // capacity minus stored, floored at 0.
                    return spirit == null || spirit.capacity() <= 0L ? -1L : Math.max(0L, spirit.capacity() - spirit.stored());
                }
            };
        }
        // Immortal energy and any other current go through ImmortalStore.takeImmortal, likewise
        // held to [0, amount].
        return new Fed(entity, kind, giverFill) {
            @Override
            long take(long amount, boolean go) {
                return entity instanceof ImmortalStore store
                        ? Math.max(0L, Math.min(amount, store.takeImmortal(amount, go))) : 0L;
            }

            @Override
            public int fill() {
                // Only another emitter reports a fill here; other immortal stores read
                // FILL_UNKNOWN, which EMPTIEST sorts last.
                return entity instanceof PowerEmitterBlockEntity other
                        ? EmitterRules.fill(other.held(), other.capacity()) : EmitterRules.FILL_UNKNOWN;
            }

            @Override
            long room() {
                return entity instanceof PowerEmitterBlockEntity other
                        ? Math.max(0L, other.capacity() - other.held()) : -1L;
            }
        };
    }

    /** A target whose takes and room come from the storage behind it. */
    private abstract static class Fed implements EmitterRules.Target {
        private final BlockEntity entity;
        private final int kind;
        /**
         * The giver's fill when wrapped; level() compares against this fixed value, not the
         * giver's live fill.
         */
        private final int giverFill;

        Fed(BlockEntity entity, int kind, int giverFill) {
            this.entity = entity;
            this.kind = kind;
            this.giverFill = giverFill;
        }

        /** The part of {@code amount} the target takes; only simulated when
         *  {@code simulated} is true. */
        abstract long take(long amount, boolean simulated);

        /** Room left to fill, or -1 where it is not known. */
        abstract long room();

        /** Another emitter is only fed while it is less full than the giver. */
        final boolean level() {
            // Worked: with the giver at 600, an emitter at 599 is fed and one at 600 is not, so
            // emitters only feed ones less full; an unknown fill of -1 is below any giver fill of
            // 0 or more.
            return kind != EmitterRules.EMITTERS || fill() < giverFill;
        }

        /** Nothing once removed, or for an emitter no less full than the giver. */
        @Override
        public long want(long budget) {
            // Checked before the simulated take, so the storage behind a target where m_58901_()
            // holds is never queried.
            if (entity.m_58901_() || !level()) {
                return 0L;
            }
            // The simulated take of the whole budget is the per-offer amount. E.g. budget 1000, a
            // take of 40 and room 500: 40×20 = 800, held to 500.
            return EmitterRules.want(take(budget, true), room(), budget);
        }

        @Override
        public long offer(long amount) {
            // level() is consulted only in want, so a target already allotted is paid here without
            // that check.
            return entity.m_58901_() || amount <= 0 ? 0L : take(amount, false);
        }
    }
}
