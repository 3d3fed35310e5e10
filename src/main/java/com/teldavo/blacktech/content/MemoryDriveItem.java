/*
 * Item that copies a machine's or a digital storage's settings into its own NBT and pastes them
 * onto a matching block. onItemUseFirst finds the block entity under the click and uses kindOf to
 * decide whether it can be remembered. When sneaking, the player records a DriveRules.Memory
 * through remember; otherwise the drive reads one back with memory and applies it once
 * DriveRules.fits accepts the kind. For digital storage only the filter item's NBT text travels,
 * through filterOf and setFilter, and the stored Memory compound also drives the glow and the
 * tooltip.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 记忆存储器：潜行右键机器或数字存储时复制它的设置，右键同种方块时写入。
 * 种类不符时拒绝写入。
 */
public class MemoryDriveItem extends Item {

    /** 物品 NBT 中存放记忆的键。 */
    public static final String TAG_MEMORY = "Memory";
    /**
     * These keys are written by remember and read by memory and block, so renaming one leaves the
     * data on existing stacks unread.
     */
    static final String TAG_KIND = "Kind", TAG_BLOCK = "Block", TAG_REDSTONE = "Redstone",
            TAG_FACES = "Faces", TAG_FRONT = "Front", TAG_FILTER = "Filter";

    /** 数字存储的记忆种类名。 */
    static final String STORE_KIND = "digital_storage";
    private static final int ONE = 1;

    public MemoryDriveItem(Properties properties) {
        super(properties.m_41487_(1));
    }

    /**
     * 手中记录的设置；没有则 {@code null}。
     */
    public static DriveRules.Memory memory(ItemStack stack) {
        // An empty Kind counts as no memory, so the kind string alone marks a drive as filled;
        // null here is what the glow and the tooltip treat as empty.
        CompoundTag nbt = stack == null || stack.m_41783_() == null ? null : stack.m_41783_().m_128469_(TAG_MEMORY);
        if (nbt == null || nbt.m_128461_(TAG_KIND).isEmpty()) return null;
        return new DriveRules.Memory(nbt.m_128461_(TAG_KIND), nbt.m_128451_(TAG_REDSTONE), nbt.m_128463_(TAG_FACES),
                nbt.m_128451_(TAG_FRONT), nbt.m_128461_(TAG_FILTER));
    }

    /** 记录来源的方块；读不到则 {@code null}。 */
    static Block block(ItemStack stack) {
        // Unlike memory, this does not look at Kind. It parses the Block string and looks it up in
        // the Forge block registry, and a failed parse gives null so callers show the kind text
        // instead.
        CompoundTag nbt = stack == null || stack.m_41783_() == null ? null : stack.m_41783_().m_128469_(TAG_MEMORY);
        if (nbt == null) return null;
        ResourceLocation key = ResourceLocation.m_135820_(nbt.m_128461_(TAG_BLOCK));
        return key == null || !ForgeRegistries.BLOCKS.containsKey(key) ? null : ForgeRegistries.BLOCKS.getValue(key);
    }

    /** 把设置写入物品。 */
    static void remember(ItemStack stack, DriveRules.Memory memory, Block from) {
        // A fresh compound is built each time, so a new copy replaces the whole previous memory
        // rather than merging with it. Block is left out when the registry has no key for from,
        // and Filter is left out when it is empty.
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_(TAG_KIND, memory.kind());
        ResourceLocation fromKey = ForgeRegistries.BLOCKS.getKey(from);
        if (fromKey != null) nbt.m_128359_(TAG_BLOCK, fromKey.toString());
        nbt.m_128405_(TAG_REDSTONE, memory.redstone());
        nbt.m_128382_(TAG_FACES, memory.faces());
        nbt.m_128405_(TAG_FRONT, memory.front());
        if(!memory.filter().isEmpty()) {
            nbt.m_128359_(TAG_FILTER, memory.filter());
        }
        stack.m_41784_().m_128365_(TAG_MEMORY, nbt);
    }

    /** 方块实体可记忆的种类；不支持则为空串。 */
    static String kindOf(BlockEntity blockEntity) {
        // Machines supply their own kind string, which lets DriveRules.fits refuse a memory taken
        // from a different machine type.
        if (blockEntity instanceof MachineBlockEntity machine) return machine.memoryKind();
        if (blockEntity instanceof DigitalStorageBlockEntity) return STORE_KIND;
        return "";
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        BlockEntity blockEntity = level.m_7702_(context.m_8083_());
        // A null block entity fails both instanceof checks and gets an empty kind, so clicks on
        // ordinary blocks pass through to normal use.
        String kind = kindOf(blockEntity);
        Player player = context.m_43723_();
        if(kind.isEmpty() || player == null) {
            return InteractionResult.PASS;
        }
        // This branch returns before any memory is read or written, so the copying and pasting
        // below runs only when the check is false.
        if(level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        Component blockName = level.m_8055_(context.m_8083_()).m_60734_().m_49954_();
        // 潜行时复制设置
        if(player.m_6144_()) {
            // For storage only the filter text is kept; redstone, front and faces are zeros and an
            // empty array, which is why the tooltip shows a filter line instead of redstone and
            // faces for STORE_KIND.
            DriveRules.Memory copied = blockEntity instanceof MachineBlockEntity machine
                    ? machine.memory()
                    : new DriveRules.Memory(STORE_KIND, 0, new byte[0], 0,
                    filterOf((DigitalStorageBlockEntity) blockEntity));
            remember(stack, copied, level.m_8055_(context.m_8083_()).m_60734_());
            say(player, "copied", blockName);
            return InteractionResult.CONSUME;
        }
        // Pasting without sneaking needs a stored memory; an empty drive only shows a message.
        DriveRules.Memory memory = memory(stack);
        if(memory == null) {
            say(player, "empty");
            return InteractionResult.CONSUME;
        }
        if(!DriveRules.fits(memory, kind)) {
            Block from =block(stack);
            // A mismatch message names the source block when its id still resolves, and the raw
            // kind string otherwise.
            say(player, "other", from == null ? Component.m_237113_(memory.kind()) : from.m_49954_(), blockName);
            return InteractionResult.CONSUME;
        }
        if(blockEntity instanceof MachineBlockEntity machine) {
            machine.remember(memory);
            say(player, "set", blockName);
        } else if(blockEntity instanceof DigitalStorageBlockEntity store) {
            // Storage gets its own message when slot 0 holds no filter or the text cannot be
            // parsed.
            say(player, setFilter(store, memory.filter()) ? "set" : "no_filter", blockName);
        }
        return InteractionResult.CONSUME;
    }

    /** 存储中过滤器的 NBT 文本；不是过滤器或没有 NBT 时为空串。 */
    static String filterOf(DigitalStorageBlockEntity store) {
        // Only slot 0 of the filter handler is read, and the whole item tag is turned into text so
        // that setFilter can parse it back with TagParser.
        ItemStack chip = store.filter().getStackInSlot(0);
        return ItemFilters.isFilter(chip) && chip.m_41783_() != null ? chip.m_41783_().toString() : "";
    }

    /**
     * 把 NBT 文本写入存储中的过滤器；槽里不是过滤器或文本无法解析时返回 false。
     */
    static boolean setFilter(DigitalStorageBlockEntity store, String words) {
        ItemStack chip = store.filter().getStackInSlot(0);
        if(!ItemFilters.isFilter(chip)) {
            return false;
        }
        // An empty string leaves want null, which clears the filter's tag instead of failing, so
        // pasting a storage memory recorded from an untagged filter wipes the target filter's
        // settings.
        CompoundTag want = null;
        if (!words.isEmpty()) {
            try {
                want = TagParser.m_129359_(words);
            } catch (Exception unreadable) {
                return false;
            }
        }
        ItemStack set = chip.m_41777_();
        // An empty parsed compound is treated like empty text, so both cases end with the tag set
        // to null.
        set.m_41751_(want == null || want.m_128456_() ? null : want);
        store.filter().setStackInSlot(0, set);
        return true;
    }

    /** 在动作栏显示提示。 */
    private static void say(Player player, String message, Object... args) {
        // The key suffix picks the message, and args fill it in, for example with the block name
        // or the remembered source.
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech.memory_drive." + message,
                args), true);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // 有记忆时发光
        return memory(stack) != null || super.m_5812_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";
        DriveRules.Memory memory = memory(stack);
        if(memory == null) {
            tooltip.add(Component.m_237115_("tooltip." + ns + ".memory_drive.empty").m_130940_(
                    ChatFormatting.GRAY));
        } else {
            Block from = block(stack);
            tooltip.add(Component.m_237110_("tooltip." + ns + ".memory_drive.remembers",
                    new Object[]{from == null ? Component.m_237113_(memory.kind()) : from.m_49954_()})
                    .m_130940_(ChatFormatting.GOLD));
            // Storage memories show only whether a filter was recorded, while machine memories
            // show the redstone mode and the number of configured faces.
            if (STORE_KIND.equals(memory.kind())) {
                tooltip.add(Component.m_237115_("tooltip." + ns + ".memory_drive."
                        + (memory.filter().isEmpty() ? "no_filter" : "filter")).m_130940_(ChatFormatting.GRAY));
            } else {
                // The index that DriveRules.redstoneOf returns goes straight into
                // MachineMenu.REDSTONE_WORDS, so it has to stay within that array.
                tooltip.add(Component.m_237115_(
                        "redstone." + ns + "."
                                + MachineMenu.REDSTONE_WORDS[DriveRules.redstoneOf(memory)]).m_130940_(
                        ChatFormatting.GRAY));
                tooltip.add(Component.m_237110_("tooltip." + ns + ".memory_drive.faces",
                        new Object[]{MachineMenu.figure(set(memory.faces()))}).m_130940_(ChatFormatting.GRAY));
            }
        }
        tooltip.add(Component.m_237115_("tooltip." + ns + ".memory_drive.how").m_130940_(
                ChatFormatting.DARK_GRAY));
    }

    /** 非零面的数量。 */
    private static int set(byte[] faces) {
        // Every non-zero byte counts as one configured face, and an empty array gives zero.
        int out = 0;
        for (byte face : faces) if (face != 0) out++;
        return out;
    }
}
