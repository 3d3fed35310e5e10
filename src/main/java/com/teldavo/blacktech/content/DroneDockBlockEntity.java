/*
 * The dock's block entity stores energy up to 4000000 and one slot of repair plating, and shows
 * both to other machines on every side. Drones draw energy through the energy capability. Each
 * draw is counted against a total per game tick and lights the block for 20 ticks. Pipes and
 * hoppers can insert plating but cannot take it out. mend uses one piece of plating from the slot
 * per call to heal a docked drone, and saving and loading keep the energy and the slot.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 无人机机库方块实体。
 * <p>储存能量（上限 4000000）供停靠的无人机抽取；有无人机取电时方块亮起。
 * <p>维护站：板材槽里的修理材料用来修理停靠的无人机；物品口只进不出。
 */
public class DroneDockBlockEntity extends BlockEntity {
    static final String TAG_ENERGY = "Energy";
    static final String TAG_PLATING = "Plating";

    /** 修理时的音量、音高（百分比）与火花数。 */
    private static final int MEND_VOLUME = 60;
    private static final int MEND_PITCH = 140;
    private static final int MEND_SPARKS = 10;

    /**
     * The energy is kept as a long because the capability's int values are clamped to it.
     */
    private long energy;
    /**
     * Starting at -1 makes sure the first freshTick call resets the per-tick total, whatever the
     * game time is.
     */
    private long tickSeen = -1;
    private long givenThisTick;
    /**
     * Ticks left for the block to stay lit; a draw or a repair sets it to 20, and serverTick
     * counts it down.
     */
    private int docked;

    /** 维护站板材槽：只收修理材料表里的物品。 */
    private final ItemStackHandler plating = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return worth(stack) > 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every change to the slot marks the block entity as changed so the plating is saved.
            DroneDockBlockEntity.this.m_6596_();
        }
    };

    /** 仅供外部注入（漏斗等）——本块不向外吐板材。 */
    private final IItemHandler platingIn = new IItemHandler() {
        @Override
        public int getSlots() {
            return plating.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return plating.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return plating.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction always returns empty, so the slot cannot be emptied through the
            // capability. Only unstock and spill take plating out.
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return plating.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return plating.isItemValid(slot, stack);
        }
    };

    private final IEnergyStorage store = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // FleetRules.taken decides how much can be taken given the energy already stored, and
            // its long result is narrowed to int for the capability.
            int accepted = (int) FleetRules.taken(maxReceive, energy);
            if (!simulate && accepted > 0) {
                energy += accepted;
                m_6596_();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // The per-tick total is reset before FleetRules.given checks the draw against what has
            // already been given this tick.
            freshTick();
            int given = (int) FleetRules.given(maxExtract, energy, givenThisTick);
            if (!simulate && given > 0) {
                energy -= given;
                givenThisTick += given;
                // A real draw marks the dock busy for 20 ticks, which keeps it lit for that long.
                docked = 20;
                m_6596_();
            }
            return given;
        }

        @Override
        public int getEnergyStored() {
            // The int interface reports the long store clamped to Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, energy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, 4000000L);
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    /**
     * The capabilities are held lazily so invalidateCaps can cut off outside holders and
     * reviveCaps can build new ones.
     */
    private LazyOptional<IEnergyStorage> storeCap = LazyOptional.of(() -> store);
    private LazyOptional<IItemHandler> platingCap = LazyOptional.of(() -> platingIn);

    public DroneDockBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechFleet.DOCK_TYPE.get(), pos, state);
    }

    /** 这块板材值多少点修复；不在修理材料表里为 0。 */
    public static int worth(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? 0 : FleetRules.mends(id.toString());
    }

    /** 进入新的游戏刻时清零本刻已输出的能量。 */
    private void freshTick() {
        // Without a level the time counts as 0, so all draws made then share one per-tick total.
        long now = f_58857_ == null ? 0L : f_58857_.m_46467_();
        if (now != tickSeen) {
            tickSeen = now;
            givenThisTick = 0L;
        }
    }

    public long energy() {
        return energy;
    }

    public ItemStack platingStack() {
        return plating.getStackInSlot(0);
    }

    /** 槽里板材值几点修复。 */
    public int platingWorth() {
        return worth(platingStack());
    }

    /** 标记无人机停靠：方块亮起一段时间。 */
    public void markDocked() {
        docked = 20;
    }

    /** 消耗槽里一片板材修理无人机；不值得修时返回 false。 */
    public boolean mend(DroneEntity drone) {
        int worth = platingWorth();
        // Health is turned into whole points: maximum health is rounded and current health
        // floored. With 17.6 of 20.0, hp is 17 and maxHealth is 20.
        int maxHealth = Math.round(drone.m_21233_());
        int hp = (int) Math.floor(drone.m_21223_());
        // FleetRules.spends decides whether the repair is worth a piece; if not, nothing is used
        // up.
        if (!FleetRules.spends(hp, maxHealth, worth)) return false;
        plating.extractItem(0, 1, false);
        // The healed value is capped at the drone's maximum health, whatever FleetRules.mended
        // returns.
        drone.m_21153_(Math.min(drone.m_21233_(), FleetRules.mended(hp, maxHealth, worth)));
        markDocked();
        if (f_58857_ instanceof ServerLevel sl) {
            sl.m_6263_(null, drone.m_20185_(), drone.m_20186_(), drone.m_20189_(),
                    SoundEvents.f_12471_,
                    SoundSource.BLOCKS, MEND_VOLUME / 100f, MEND_PITCH / 100f);
            sl.m_8767_(ParticleTypes.f_175830_,
                    drone.m_20185_(), drone.m_20186_() + drone.m_20206_() / 2.0,
                    drone.m_20189_(), MEND_SPARKS,
                    drone.m_20205_() / 2.0, drone.m_20206_() / 2.0, drone.m_20205_() / 2.0, 0.0);
        }
        return true;
    }

    /** 塞板材：收进槽里能装下的部分，返回收进数。 */
    public int stock(ItemStack held) {
        if (worth(held) <= 0) return 0;
        // A copy is inserted so the handler never changes the player's stack. With 64 held and
        // room for 10, 54 are left, 10 are seated and the held stack shrinks to 54.
        ItemStack left = plating.insertItem(0, held.m_41777_(), false);
        int seated = held.m_41613_() - left.m_41613_();
        if (seated > 0) held.m_41774_(seated);
        return seated;
    }

    /** 维护站清空：板材进玩家背包（放不下则丢出）；返回数量。 */
    public int unstock(Player player) {
        ItemStack out = plating.extractItem(0, plating.getStackInSlot(0).m_41613_(), false);
        int count = out.m_41613_();
        // Plating the inventory will not take is dropped into the world next to the player.
        if (!out.m_41619_() && !player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
        return count;
    }

    /** 空手右键汇报：电量 + 板材 + 修复点 + 停靠状态。 */
    public void tell(Player player) {
        String ns = "teldavo_black_tech";
        ItemStack held = platingStack();
        // The dock reports itself busy for as long as the draw countdown is above zero.
        Component status = Component.m_237115_("message." + ns + (docked > 0 ? ".drone_dock.busy" : ".drone_dock.idle"));
        String charge = MachineMenu.figure(energy);
        String max = MachineMenu.figure(4000000L);
        player.m_5661_(held.m_41619_()
                        ? Component.m_237110_("message." + ns + ".drone_dock.status_bare", charge, max, status)
                        : Component.m_237110_("message." + ns + ".drone_dock.status",
                        charge, max, held.m_41613_(), held.m_41786_(), platingWorth(), status), true);
    }

    void serverTick() {
        if (docked > 0) docked--;
        boolean lit = docked > 0;
        BlockState state = m_58900_();
        // The state is written only when it differs and the block still has the property, so an
        // unchanged light causes no block update each tick.
        if (f_58857_ != null && state.m_61138_(DroneDockBlock.LIT)
                && state.m_61143_(DroneDockBlock.LIT) != lit) {
            f_58857_.m_7731_(f_58858_, state.m_61124_(DroneDockBlock.LIT, lit), 3);
        }
    }

    /** 方块被拆：槽里板材散落。 */
    void spill() {
        if (f_58857_ == null) return;
        // The stack is copied and the slot cleared before dropping, so the same plating cannot
        // also be left in the slot.
        ItemStack out = plating.getStackInSlot(0).m_41777_();
        plating.setStackInSlot(0, ItemStack.f_41583_);
        if (!out.m_41619_()) {
            // The plating drops from the block's centre.
            Containers.m_18992_(f_58857_, f_58858_.m_123341_() + 0.5,
                    f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5, out);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_ENERGY, energy);
        tag.m_128365_(TAG_PLATING, plating.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded energy is clamped into the range 0 to 4000000, so a bad value in the tag cannot
        // go over the capacity or below zero.
        energy = Math.max(0, Math.min(4000000L, tag.m_128454_(TAG_ENERGY)));
        if (tag.m_128441_(TAG_PLATING)) plating.deserializeNBT(tag.m_128469_(TAG_PLATING));
    }

    /** 任意面都暴露能量口与只进不出的板材槽。 */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The side is ignored, so every face shows the same energy store and the same insert-only
        // slot.
        if (cap == ForgeCapabilities.ENERGY) return storeCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER) return platingCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        storeCap.invalidate();
        platingCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Holders invalidated in invalidateCaps cannot be used again, so new ones are made around
        // the same store and slot.
        storeCap = LazyOptional.of(() -> store);
        platingCap = LazyOptional.of(() -> platingIn);
    }
}
