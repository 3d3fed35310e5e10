/*
 * Holds one store's fluids in a Share ledger sized from the block's grade when the entity is
 * built, and joins the liquid store network as a member. Automation reaches it through a fluid
 * handler offered on every side, and players reach the menu through MenuProvider. The static write
 * and read convert any Places ledger to and from a Liquids list of place, fluid and amount
 * entries. The drive item and the block item's tooltip use the same pair, so the format is the
 * same in world saves and item tags.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * 液体仓方块实体：{@link #share()} 账本保存仓内流体，作为 {@link LiquidStore.Member 成员}
 * 加入液体存储网络；管道经 {@link #handler()} 存取。存档格式与 {@link LiquidDriveItem} 相同。
 */
public class LiquidStorageBlockEntity extends BlockEntity implements MenuProvider, LiquidStore.Member {

    public static final String TAG_LIQUIDS = "Liquids";

    // 每条存档记录的子键名
    static final String TAG_PLACE = "Place";
    static final String TAG_FLUID = "Fluid";
    static final String TAG_AMOUNT = "Amount";

    private final DigitalRules.Share<FluidKey> share;
    private final LiquidStore.Kept kept = new LiquidStore.Kept();
    private final LiquidStore.Handler handler = new LiquidStore.Handler(this);
    /**
     * One LazyOptional serves every query and is invalidated together with the caps, so anyone
     * holding it learns when the handler goes away.
     */
    private final LazyOptional<IFluidHandler> offer = LazyOptional.of(() -> handler);

    public LiquidStorageBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechLogistics.LIQUID_TYPE.get(), pos, state);
        // The ledger is sized only here; grade falls back to 0 if the state's block is not a
        // liquid store.
        int grade = state.m_60734_() instanceof LiquidStorageBlock lb ? lb.grade() : 0;
        this.share = new DigitalRules.Share<>(LiquidRules.places(grade), LiquidRules.each(grade));
    }

    public int grade() {
        return m_58900_().m_60734_() instanceof LiquidStorageBlock lb ? lb.grade() : 0;
    }

    /** 本仓自己的账本。 */
    public DigitalRules.Share<FluidKey> share() {
        return share;
    }

    /** 本仓所在的液体存储门面（经 {@link LiquidStore.Kept} 取得）。 */
    @Override
    public LiquidStore liquids() {
        return kept.of(this);
    }

    /** 管道等自动化经此存取。 */
    public IFluidHandler handler() {
        return handler;
    }

    /** 各面都提供流体手柄；方块实体已移除时不再提供。 */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.FLUID_HANDLER && !this.f_58859_)
            return this.offer.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.offer.invalidate();
    }

    // MenuProvider：右键方块打开菜单
    @Override
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new LiquidStorageMenu(id, inventory, this);
    }

    /** 把账按位写成 ListTag：每个占用的位一条（位、流体样本、数量）。 */
    public static ListTag write(DigitalRules.Places<FluidKey> share) {
        ListTag list = new ListTag();
        // Every place is visited, and only occupied places get an entry, each keeping its own
        // place index. The fluid is saved as a one-unit sample and the amount separately as a
        // long.
        for (int i = 0; i < share.places(); i++) {
            FluidKey key = share.kind(i);
            if (key == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_(TAG_PLACE, i);
            entry.m_128365_(TAG_FLUID, key.stack(1).writeToNBT(new CompoundTag()));
            entry.m_128356_(TAG_AMOUNT, share.count(i));
            list.add(entry);
        }
        return list;
    }

    /** 从 ListTag 读入账（方块实体存档与物品 NBT 共用）。
     * 空流体、非正数量与越界的位静默跳过。 */
    public static void read(ListTag list, DigitalRules.Places<FluidKey> share) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int place = entry.m_128451_(TAG_PLACE);
            FluidStack fluid = FluidStack.loadFluidStackFromNBT(entry.m_128469_(TAG_FLUID));
            long amount = entry.m_128454_(TAG_AMOUNT);
            // Example: an entry for place 12 read into a 10-place ledger is dropped. Places are
            // set directly, so a later entry for the same place overwrites an earlier one.
            if (fluid.isEmpty() || amount <= 0 || place < 0 || place >= share.places()) continue;
            share.set(place, FluidKey.of(fluid), amount);
        }
        // The mark is set even when the list was empty or every entry was skipped.
        LiquidStore.moved(); // 标记液体存储已变动
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty store writes no Liquids key at all; on load it reads an empty list and stays
        // empty.
        if (this.share.used() > 0)
            tag.m_128365_(TAG_LIQUIDS, write(this.share));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Every place is cleared first, so loading replaces the ledger instead of merging into it.
        for (int i = 0; i < this.share.places(); i++)
            this.share.set(i, null, 0L);
        read(tag.m_128437_(TAG_LIQUIDS, 10), this.share);
    }
}
