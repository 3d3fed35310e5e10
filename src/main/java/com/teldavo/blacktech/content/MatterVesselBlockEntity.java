/*
 * Holds a placed vessel's matter, one BigInteger per element, plus a long of spiritual energy, and
 * opens a MatterVesselMenu on itself. Both capacities are worked out from the grade of the block
 * it sits in, so they follow the block and are never stored. The static write and read turn a
 * matter array into a tag of decimal strings keyed by element name, and back again.
 * MatterVesselItem reuses read and the same tag keys on its block entity tag, so both sides must
 * agree on them.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A placed vessel: its share of matter and the spiritual energy it holds,
 * saved with its block.
 */
public class MatterVesselBlockEntity extends BlockEntity implements MenuProvider {
    public static final String TAG_MATTER = "Matter";
    public static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";

    /** The matter this vessel holds, by element. */
    private final BigInteger[] share = MatterRules.none();
    /**
     * The setter keeps this within 0 and seCapacity(); loading only floors it at 0.
     */
    private long spiritualEnergy;

    public MatterVesselBlockEntity(final BlockPos position, final BlockState state) {
        super(BlackTechMatter.VESSEL_TYPE.get(), position, state);
    }

    /** The grade is the block's, so there is no separate number to keep in step. */
    public int grade() {
        return this.m_58900_().m_60734_() instanceof MatterVesselBlock vessel ? vessel.grade() : 0;
    }

    /** Its matter, by element; the array itself, not a copy. */
    public BigInteger[] share() {
        return this.share;
    }

    /**
     * Static so the item tooltip can show a capacity with no placed vessel: MatterRules.storeAt
     * scales MatterRules.storeBase() by the percent MachineGrades gives storePercent at this
     * grade.
     */
    public static BigInteger capacityAt(final int grade) {
        return MatterRules.storeAt(MatterRules.storeBase(),
                MachineGrades.Rules.percent(MachineGrades.storePercent, grade));
    }

    /** The matter it can hold at its block's grade. */
    public BigInteger capacity() {
        return capacityAt(this.grade());
    }

    /**
     * Spiritual energy room is a fixed base of 100,000,000 run through MachineGrades.store for the
     * grade; grade 0, which grade() returns when the block is not a MatterVesselBlock, goes
     * through the same call.
     */
    public static long seCapacityAt(final int grade) {
        return MachineGrades.store(100_000_000L, grade);
    }

    public long seCapacity() {
        return seCapacityAt(this.grade());
    }

    public long spiritualEnergy() {
        return this.spiritualEnergy;
    }

    /**
     * Clamps the request to this grade's capacity through MachineRules.clamp, and calls m_6596_
     * only when the stored value actually moves, so writing the same figure again does nothing.
     */
    void spiritualEnergy(final long held) {
        final long was = this.spiritualEnergy;
        this.spiritualEnergy = MachineRules.clamp(held, this.seCapacity());
        if (was != this.spiritualEnergy) {
            this.m_6596_();
        }
    }

    @Override
    public Component m_5446_() {
        // The title comes from the block through m_49954_, so each grade's vessel takes its own
        // block's component.
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(final int id, final Inventory inventory, final Player player) {
        // Builds the menu straight on this entity, so that menu reads the live store around this
        // position.
        return new MatterVesselMenu(id, inventory, this);
    }

    /** Only what is actually stored is written, so an empty vessel is plain. */
    public static CompoundTag write(final BigInteger[] atoms) {
        final var out = new CompoundTag();
        for (int element = 0; element < MatterRules.elements()
                && atoms != null && element < atoms.length; element++) {
            if (atoms[element] != null && atoms[element].signum() > 0) {
                out.m_128359_(MatterRules.ELEMENTS[element], atoms[element].toString());
            }
        }
        return out;
    }

    /**
     * Always returns a full array from MatterRules.none(); an empty string, a zero or negative
     * number, or text BigInteger cannot parse leaves that element as none() made it.
     */
    public static BigInteger[] read(final CompoundTag tag) {
        final var out = MatterRules.none();
        if (tag == null) {
            return out;
        }
        for (int element = 0; element < MatterRules.elements(); element++) {
            final String saved = tag.m_128461_(MatterRules.ELEMENTS[element]);
            if (saved.isEmpty()) {
                continue;
            }
            try {
                final var n = new BigInteger(saved);
                if (n.signum() > 0) {
                    out[element] = n;
                }
            } catch (final NumberFormatException ignored) {
                // A corrupt entry is skipped and read as empty.
            }
        }
        return out;
    }

    @Override
    protected void m_183515_(final CompoundTag tag) {
        super.m_183515_(tag);
        // Each part is written only when positive, so an empty vessel leaves neither the Matter
        // nor the SpiritualEnergy key in the tag.
        if (MatterRules.total(this.share).signum() > 0) {
            tag.m_128365_(TAG_MATTER, write(this.share));
        }
        if (this.spiritualEnergy > 0) {
            tag.m_128356_(TAG_SPIRITUAL_ENERGY, this.spiritualEnergy);
        }
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        super.m_142466_(tag);
        // read receives whatever tag m_128469_ gives for the Matter key; copying the result into
        // the existing share keeps earlier share() references valid.
        final BigInteger[] saved = read(tag.m_128469_(TAG_MATTER));
        System.arraycopy(saved, 0, this.share, 0, this.share.length);
        this.spiritualEnergy = Math.max(0, tag.m_128454_(TAG_SPIRITUAL_ENERGY));
    }
}
