/*
 * Stores fluids on a single item stack as a drive: capacity comes from the registered size through
 * DriveRules, and contents live as a Liquids list in the stack's tag. held builds an empty ledger
 * sized for the item and fills it from that list. hold writes a ledger back, or strips the key
 * when nothing is used; both use the same read and write pair as the storage block entity. The
 * tooltip reads through shown, which reuses the last ledger while the stack's tag is the same
 * object, so repeated tooltip builds skip re-reading the list.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 液体槽：存放流体的磁盘物品。容量按 {@link DriveRules} 的磁盘公式由注册时给定的大小算出，
 * 种类键是流体（{@link FluidKey}）。
 *
 * <h3>NBT</h3>
 * {@code Liquids} = [{Place, Fluid, Amount}, ...]。读写都过 {@link LiquidStorageBlockEntity#read} /
 * {@link LiquidStorageBlockEntity#write}，与液体仓共用同一对函数。
 */
public class LiquidDriveItem extends Item {

    public static final String TAG_LIQUIDS = "Liquids";

    private static final int ONE = 1;

    private final int size;

    public LiquidDriveItem(int size, Item.Properties props) {
        super(props.m_41487_(ONE));
        // size is passed through DriveRules.size before it is kept, so size() and every ledger
        // built by held use the adjusted value, not the raw constructor argument.
        this.size = DriveRules.size(size);
    }

    public int size() { return size; }

    /** 名下容量的空账（种类键是流体）。 */
    public static DriveRules.Drive<FluidKey> empty(int size) {
        return new DriveRules.Drive<>(DriveRules.itemKinds(size), DriveRules.itemBytes(size));
    }

    public static boolean is(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof LiquidDriveItem;
    }

    /** 取手持液槽的账（从 NBT 读入名下液体簿记）。非液槽返回 null。 */
    public static DriveRules.Drive<FluidKey> held(ItemStack stack) {
        // Null, empty or non-drive stacks give null rather than an empty ledger, so callers must
        // check for null.
        if (!is(stack)) return null;
        DriveRules.Drive<FluidKey> drive = empty(((LiquidDriveItem) stack.m_41720_()).size());
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_LIQUIDS)) {
            // A missing tag or missing list leaves the ledger empty; read skips bad entries and
            // always marks liquid storage as moved.
            LiquidStorageBlockEntity.read(tag.m_128437_(TAG_LIQUIDS, 10), drive);
        }
        return drive;
    }

    /** 把账写回手持液槽的 NBT；空账则移除标签，标签随之变空时整个清掉。 */
    public static void hold(ItemStack stack, DriveRules.Drive<FluidKey> drive) {
        if (!is(stack)) return;
        // A null ledger is treated like an empty one: the key is removed instead of writing an
        // empty list, so an empty drive carries no Liquids key.
        if (drive == null || drive.used() <= 0) {
            if (stack.m_41783_() != null) {
                stack.m_41749_(TAG_LIQUIDS);
                // The tag is fetched again after removal and dropped only if nothing else remains,
                // so other keys on the stack are kept.
                if (stack.m_41783_() != null && stack.m_41783_().m_128456_()) stack.m_41751_(null);
            }
            return;
        }
        ListTag list = LiquidStorageBlockEntity.write(drive);
        // The whole list is rebuilt from the ledger each time and replaces any previous Liquids
        // entry.
        stack.m_41784_().m_128365_(TAG_LIQUIDS, list);
    }

    // ── 名下清单缓存：按 NBT 对象引用缓存，标签对象换了才重读 ──

    private static CompoundTag readTag;
    /**
     * One cache is shared by all stacks, and the check is by reference only: the ledger is read
     * again only when the stack's tag is a different object from the last one seen.
     */
    private static DriveRules.Drive<FluidKey> readDrive;

    private static DriveRules.Drive<FluidKey> shown(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // With no tag there is nothing to key the cache on, so held is asked directly and returns
        // an empty ledger sized for the item.
        if (tag == null) return held(stack);
        if (tag != readTag || readDrive == null) {
            readDrive = held(stack);
            readTag = tag;
        }
        return readDrive;
    }

    /** 名下有液体时显示附魔光效。 */
    @Override
    public boolean m_5812_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return (tag != null && !tag.m_128437_(TAG_LIQUIDS, 10).isEmpty()) || super.m_5812_(stack);
    }

    // ── tooltip ──

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        String ns = "teldavo_black_tech";

        // The stack here is always this item, so shown cannot return null.
        DriveRules.Drive<FluidKey> drive = shown(stack);
        // 容量（上限）
        tip.add(Component.m_237110_("tooltip." + ns + ".liquid_drive.size",
                DigitalRules.bytes(drive.bytes()), MachineMenu.figure(drive.places())).m_130940_(ChatFormatting.GRAY));

        if (drive.used() <= 0) {
            tip.add(Component.m_237115_("tooltip." + ns + ".item_drive.empty").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            // 当前用量：字节、总量、已用格数 / 格数
            tip.add(Component.m_237110_("tooltip." + ns + ".liquid_drive.use",
                    DigitalRules.bytes(drive.usedBytes()), MachineMenu.figure(drive.things()),
                    MachineMenu.figure(drive.used()), MachineMenu.figure(drive.places()))
                    .m_130940_(ChatFormatting.GOLD));
            // At most three places are listed, in the order DriveRules.largest ranks them; places
            // whose kind is null are skipped, so fewer lines can appear.
            for (Integer place : DriveRules.largest(drive, 3)) {
                FluidKey key = drive.kind(place);
                if (key == null) continue;
                tip.add(Component.m_237110_("tooltip." + ns + ".liquid_drive.kind",
                        MachineMenu.figure(drive.count(place)), key.stack(1).getDisplayName()).m_130940_(ChatFormatting.DARK_GRAY));
            }
        }

        tip.add(Component.m_237115_("tooltip." + ns + ".liquid_drive.how").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
