/*
 * Block entity that collects FE into a buffer capped at 1,000,000 and, on each server tick, tries
 * to beam it to a linked EnergyReceiverBlockEntity, possibly in another dimension. beam runs a
 * fixed chain of checks. The first one that fails decides the status key, which use later shows as
 * a chat message. On success it pays from the buffer and sets glow to 20 ticks. serverTick turns
 * glow into the beaming flag, and only that flag is sent to clients, through the update tag and
 * packet.
 */
package com.teldavo.blacktech.content;

import net.minecraft.ChatFormatting;
import net.minecraft.ResourceLocationException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

public class EnergyBeamerBlockEntity extends BlockEntity implements LogicTarget
{
    static final String TAG_ENERGY = "ForgeEnergy";
    static final String TAG_WORLD = "TargetWorld";
    static final String TAG_PLACE = "TargetPlace";
    static final String TAG_POWER = "Power";
    static final String TAG_BEAMING = "Beaming";

    /**
     * These status values become the last part of the translation key
     * "message.teldavo_black_tech.energy_beamer.<state>" in use.
     */
    static final String SENDING = "sending";
    static final String UNLINKED = "unlinked";
    static final String NO_SKY = "no_sky";
    static final String NO_WORLD = "no_world";
    static final String NOT_LOADED = "not_loaded";
    static final String GONE = "gone";
    static final String RECEIVER_SKY = "receiver_sky";
    static final String RECEIVER_FULL = "receiver_full";
    static final String EMPTY = "empty";

    private long energy;
    private String world = "";
    private long place;
    private int power = 100;
    private boolean beaming;
    // Ticks left to show the beam after the last successful send.
    private int glow;
    /**
     * state, lastSent, lastArrived and glow are not saved, so after a load they read as unlinked
     * and zero until the next tick runs beam.
     */
    private String state = UNLINKED;
    private long lastSent;
    private long lastArrived;

    private final IEnergyStorage input = new IEnergyStorage()
    {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate)
        {
            long room = MachineRules.room(energy, 1000000L);
            // The amount accepted per call is the smallest of maxReceive, 100000 and the room
            // left, and never below zero. A negative maxReceive therefore accepts nothing, and the
            // cast back to int cannot overflow.
            long accepted = Math.max(0L, Math.min(Math.min(maxReceive, 100000L), room));
            if (!simulate && accepted > 0)
            {
                energy += accepted;
                m_6596_();
            }
            return (int) accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate)
        {
            // Accepts FE but gives none back out.
            return 0;
        }

        @Override
        public int getEnergyStored()
        {
            // The long buffer is clamped before the cast so the reported amount cannot wrap
            // negative.
            return (int) Math.min(Integer.MAX_VALUE, energy);
        }

        @Override
        public int getMaxEnergyStored()
        {
            return (int) Math.min(Integer.MAX_VALUE, 1000000L);
        }

        @Override
        public boolean canExtract()
        {
            return false;
        }

        @Override
        public boolean canReceive()
        {
            return true;
        }
    };

    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> input);

    public EnergyBeamerBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlackTechBeam.BEAMER_TYPE.get(), pos, state);
    }

    void serverTick()
    {
        if (!(m_58904_() instanceof ServerLevel here))
        {
            return;
        }

        // These are cleared before beam runs, so any tick that does not send reports 0 sent and 0
        // arrived.
        lastSent = 0L;
        lastArrived = 0L;
        state = beam(here);

        if (glow > 0)
        {
            glow--;
        }

        boolean now = glow > 0;
        // Sync happens only when the visible flag flips, not on every tick while glow counts down.
        if (now != beaming)
        {
            beaming = now;
            sync();
        }
    }

    private String beam(ServerLevel here)
    {
        if (world.isEmpty())
        {
            return UNLINKED;
        }
        // The check uses the block above the beamer. Energy is deducted only past all of these
        // checks, so any failing status leaves the buffer untouched.
        if (!here.m_45527_(m_58899_().m_7494_()))
        {
            return NO_SKY;
        }

        ServerLevel there = target(here);
        if (there == null)
        {
            return NO_WORLD;
        }

        BlockPos at = BlockPos.m_122022_(place);
        if (!there.m_46749_(at))
        {
            return NOT_LOADED;
        }
        if (!(there.m_7702_(at) instanceof EnergyReceiverBlockEntity receiver))
        {
            return GONE;
        }
        if (!receiver.seesSky())
        {
            return RECEIVER_SKY;
        }

        long sent = BeamRules.sent(energy, power);
        if (sent <= 0L)
        {
            return EMPTY;
        }

        // Compares the level objects themselves, so a same-dimension target is told apart from a
        // cross-dimension one when BeamRules.arrives chooses the percentage.
        boolean local = there == here;
        int percent = BeamRules.arrives(local);
        long taken = receiver.take(BeamRules.arrived(sent, percent));
        if (taken <= 0L)
        {
            return RECEIVER_FULL;
        }

        // The buffer is charged BeamRules.paid of what the receiver actually took, not the full
        // sent amount, so a receiver that accepts only part of the beam costs less.
        long paid = BeamRules.paid(taken, percent, sent);
        energy -= paid;
        lastSent = paid;
        lastArrived = taken;
        glow = 20;
        m_6596_();
        return SENDING;
    }

    private ServerLevel target(ServerLevel here)
    {
        try
        {
            // A malformed id throws and is mapped to null, which beam reports as no_world, the
            // same as a dimension the server does not have.
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(world));
            return here.m_7654_().m_129880_(key);
        }
        catch (ResourceLocationException notOne)
        {
            return null;
        }
    }

    void link(String targetWorld, BlockPos target)
    {
        // A null world becomes the empty string, which beam treats as unlinked.
        world = targetWorld == null ? "" : targetWorld;
        place = target.m_121878_();
        m_6596_();
    }

    void unlink()
    {
        world = "";
        place = 0L;
        m_6596_();
    }

    @Override
    public boolean logicWrite(String name, double value)
    {
        if (!"power".equals(name))
        {
            return false;
        }

        // Any value is passed through BeamRules.power before being stored. Names other than
        // "power" are refused with false and change nothing.
        power = BeamRules.power(value);
        m_6596_();
        return true;
    }

    void use(Player player)
    {
        String ns = "teldavo_black_tech";
        if (player.m_36341_())
        {
            // Sneak-use steps power down by 10 and wraps to 100 once it is at or below 10. For
            // example, 35 goes to 25, 15, 5 and then 100.
            power = power <= 10 ? 100 : power - 10;
            m_6596_();
            player.m_5661_(Component.m_237110_("message." + ns + ".energy_beamer.power",
                        ScreenRules.figure(power))
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // When unlinked, the location argument is an empty component, so the message still gets
        // its five positional arguments in the same order.
        Component where = world.isEmpty()
            ? Component.m_237119_()
            : Component.m_237113_(world + " " + BlockPos.m_122022_(place).m_123344_());
        player.m_5661_(Component.m_237110_("message." + ns + ".energy_beamer." + state,
                ScreenRules.figure(lastSent), ScreenRules.figure(lastArrived), where, ScreenRules.figure(energy),
                ScreenRules.figure(power))
                .m_130940_(SENDING.equals(state) ? ChatFormatting.GOLD : ChatFormatting.GRAY), false);
    }

    public boolean beaming()
    {
        return beaming;
    }

    @Override
    public AABB getRenderBoundingBox()
    {
        // An infinite box keeps the renderer from dropping the beam when the block itself is out
        // of view.
        return INFINITE_EXTENT_AABB;
    }

    private void sync()
    {
        m_6596_();
        // Skipped when f_58857_ is null or m_5776_ is true, so only the server side pushes the
        // update.
        if (f_58857_ != null && !f_58857_.m_5776_())
        {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        // beaming is not written here, so a loaded block reads it as false until the next sync.
        tag.m_128356_(TAG_ENERGY, energy);
        tag.m_128359_(TAG_WORLD, world);
        tag.m_128356_(TAG_PLACE, place);
        tag.m_128405_(TAG_POWER, power);
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        // Loaded energy is clamped to the same 1,000,000 cap. A missing power tag falls back to
        // 100 instead of the tag's default of 0.
        energy = MachineRules.clamp(tag.m_128454_(TAG_ENERGY), 1000000L);
        world = tag.m_128461_(TAG_WORLD);
        place = tag.m_128454_(TAG_PLACE);
        power = tag.m_128441_(TAG_POWER) ? BeamRules.power(tag.m_128451_(TAG_POWER)) : 100;
        beaming = tag.m_128471_(TAG_BEAMING);
    }

    @Override
    public CompoundTag m_5995_()
    {
        CompoundTag tag = new CompoundTag();
        // The client only receives the beaming flag, so energy, link and power never leave the
        // server through this tag.
        tag.m_128379_(TAG_BEAMING, beaming);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void handleUpdateTag(CompoundTag tag)
    {
        beaming = tag.m_128471_(TAG_BEAMING);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet)
    {
        // Only the beaming flag is read, and only when the packet carries a tag, so the other
        // fields on the client are never changed by it.
        if (packet.m_131708_() != null)
        {
            beaming = packet.m_131708_().m_128471_(TAG_BEAMING);
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side)
    {
        // FE can be inserted from every side except the top. A query from the top falls through to
        // super.
        if (cap == ForgeCapabilities.ENERGY && side != Direction.UP)
        {
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps()
    {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps()
    {
        super.reviveCaps();
        // A fresh LazyOptional is needed because the old one was invalidated in invalidateCaps.
        energyCap = LazyOptional.of(() -> input);
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_()
    {
        return this.getUpdatePacket();
    }
}
