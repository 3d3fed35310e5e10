// Replacement for the cultivation mod's `FormationCorePlateBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.block.QiCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.field.IQiFieldEffect;
import com.teldavo.cultivation.cultivation.qi.field.QiFieldRegistry;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A formation's core plate: holds the qi its formations run on and the formations it runs, each
 * at the tier of the flags set for it, and remembers who set it going. While any formation runs,
 * the plate is a field effect of its level (QiFieldRegistry).
 */
public class FormationCorePlateBlockEntity extends QiCoreBlockEntity implements IQiFieldEffect {
    /** The most qi the plate holds. */
    public static final long MAX_QI = 100_000L;

    private final Map<FormationType, ItemTier> active = new EnumMap<>(FormationType.class);
    private UUID owner;

    public FormationCorePlateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, MAX_QI);
    }

    // ---------------------------------------------------------------- formations

    /** Sets a formation going at the given flag tier, on behalf of {@code who}. */
    public void activate(FormationType type, ItemTier flags, UUID who) {
        if (type == null) return;
        active.put(type, flags == null ? ItemTier.LOW : flags);
        owner = who;
        if (f_58857_ instanceof ServerLevel level) {
            QiFieldRegistry.of(level).add(this);
        }
        m_6596_(); // setChanged
    }

    /** Stops a formation; the plate leaves its level's field registry once none runs. */
    public void deactivate(FormationType type) {
        active.remove(type);
        if (active.isEmpty() && f_58857_ instanceof ServerLevel level) {
            QiFieldRegistry.of(level).remove(this);
        }
        m_6596_(); // setChanged
    }

    public boolean hasActiveFormation(FormationType type) {
        return active.containsKey(type);
    }

    /** Whether this formation runs and reaches {@code pos} (within its tier's radius of the plate). */
    public boolean containsActiveFormation(FormationType type, BlockPos pos) {
        ItemTier tier = active.get(type);
        if (tier == null || pos == null) return false;
        int radius = type.modifierForTier(tier).radius();
        return f_58858_.m_123331_(pos) <= (double) radius * radius; // distSqr
    }

    /** The flag tier the formation runs at, or null when it does not run. */
    public ItemTier getActiveFlagTier(FormationType type) {
        return active.get(type);
    }

    /** The player who set the plate's formations going, or null. */
    public UUID activationOwner() {
        return owner;
    }

    @Override
    public boolean isFieldActive() {
        return !active.isEmpty() && !m_58901_(); // isRemoved
    }

    @Override
    public boolean affects(BlockPos pos) {
        for (FormationType type : active.keySet()) {
            if (containsActiveFormation(type, pos)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- life

    @Override
    public void onLoad() {
        super.onLoad();
        if (!active.isEmpty() && f_58857_ instanceof ServerLevel level) {
            QiFieldRegistry.of(level).add(this);
        }
    }

    @Override
    public void m_7651_() { // setRemoved
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel level) {
            QiFieldRegistry.of(level).remove(this);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) { // load
        super.m_142466_(tag); // load (the qi too)
        active.clear();
        CompoundTag formations = tag.m_128469_("Formations"); // getCompound
        for (FormationType type : FormationType.values()) {
            String tier = formations.m_128461_(type.name()); // getString
            if (!tier.isEmpty()) {
                try {
                    active.put(type, ItemTier.valueOf(tier));
                } catch (IllegalArgumentException unknown) {
                    // a tier this build does not know: the formation stays off
                }
            }
        }
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null; // hasUUID, getUUID
    }

    @Override
    protected void m_183515_(CompoundTag tag) { // saveAdditional
        super.m_183515_(tag); // saveAdditional (the qi too)
        CompoundTag formations = new CompoundTag();
        for (Map.Entry<FormationType, ItemTier> e : active.entrySet()) {
            formations.m_128359_(e.getKey().name(), e.getValue().name()); // putString
        }
        tag.m_128365_("Formations", formations); // put
        if (owner != null) tag.m_128362_("Owner", owner); // putUUID
    }
}
