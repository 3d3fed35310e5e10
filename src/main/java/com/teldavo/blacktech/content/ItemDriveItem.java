/*
 * Keeps a storage drive's contents inside its own item stack. held reads the compound list under
 * Things into an empty drive sized for the item's tier, and hold writes a drive back or, when
 * nothing is stored, strips that entry and then the whole tag. Both go through
 * DigitalStorageBlockEntity's read and write, so a drive in hand and a drive in a block share one
 * NBT shape. The tooltip goes through shown, which keeps the last drive read in two static fields
 * and reuses it while the same tag object comes back. The glint only checks whether the Things
 * list is non-empty.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A drive carried as an item: its contents, a {@link DriveRules.Drive} of item kinds laid out by the
 * drive's tier, are kept in the stack's own NBT under {@code Things}.
 *
 * <p>The tooltip reads the stack's own NBT and the contents move in and out of that NBT, so there is
 * no separate copy that could fall out of step.</p>
 */
public class ItemDriveItem extends Item {
    public static final String TAG_THINGS = "Things";

    private static final int ONE = 1;

    private final int size;

    public ItemDriveItem(int size, Properties properties) {
        // The stack limit is set to ONE before the item is built, so every drive stack carries its
        // own NBT and two drives' contents can never merge into one stack.
        super(properties.m_41487_(ONE));
        // The tier passes through DriveRules.size before it is stored, so size() returns that
        // result rather than the raw constructor argument.
        this.size = DriveRules.size(size);
    }

    /** The tier this drive was made as. */
    public int size() {
        return size;
    }

    /** A drive of this tier with nothing on it. */
    public static DriveRules.Drive<ItemKey> empty(int size) {
        // Both the number of places and the byte capacity come from the tier alone, so two drives
        // of one tier always start with the same layout.
        return new DriveRules.Drive<>(DriveRules.itemKinds(size), DriveRules.itemBytes(size));
    }

    /** True when the stack is an item drive at all. */
    public static boolean is(ItemStack stack) {
        // Null and empty stacks are rejected before the item is checked, so callers can pass
        // whatever a slot holds.
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof ItemDriveItem;
    }

    /**
     * What the drive in {@code stack} holds, read out of its NBT into a drive of its own tier. Null
     * when the stack is not an item drive.
     */
    public static DriveRules.Drive<ItemKey> held(ItemStack stack) {
        if (!is(stack)) return null;
        // The cast holds only because is() has just confirmed the item type.
        DriveRules.Drive<ItemKey> out = empty(((ItemDriveItem) stack.m_41720_()).size());
        CompoundTag tag = stack.m_41783_();
        // Without a Things list the fresh empty drive is returned as it is; 10 asks for a list of
        // compound tags.
        if (tag != null && tag.m_128441_(TAG_THINGS)) DigitalStorageBlockEntity.read(
                tag.m_128437_(TAG_THINGS, 10), out);
        return out;
    }

    /** Write {@code drive} into the stack's NBT, or clear it when the drive is empty. */
    public static void hold(ItemStack stack, DriveRules.Drive<ItemKey> drive) {
        if (!is(stack)) return;
        // A null drive counts as empty, so hold(stack, null) wipes the contents.
        if (drive == null || drive.used() <= 0) {
            if (stack.m_41783_() != null) {
                stack.m_41749_(TAG_THINGS);
                // Once Things is gone, a tag left with no keys is removed as well, so an emptied
                // drive ends with no tag, just as a new one does.
                if (stack.m_41783_() != null && stack.m_41783_().m_128456_()) stack.m_41751_(null);
            }
        } else {
            // The tag is created on demand, and the whole list is rewritten each time rather than
            // patched.
            stack.m_41784_().m_128365_(TAG_THINGS, DigitalStorageBlockEntity.write(drive));
        }
    }

    /**
     * What a tooltip on this drive should describe, in the drive's own tier.
     *
     * <p>Rebuilding the plates from NBT every time the tooltip is drawn is wasteful, so the last read
     * is kept and handed back until the stack's tag object changes or the tier's layout no longer
     * matches.</p>
     */
    private static DriveRules.Drive<ItemKey> shown(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return held(stack); // empty: reading is free
        // The cache is reused only when the very same tag object comes back (an identity check,
        // not equals) and the cached layout still has as many places as this stack's tier gives;
        // any other tag, or a drive of another tier, triggers a fresh read.
        if (tag != readTag || readDrive == null
                || readDrive.places() != DriveRules.itemKinds(((ItemDriveItem) stack.m_41720_()).size())) {
            readDrive = held(stack);
            readTag = tag;
        }
        return readDrive;
    }

    /**
     * Shared by every drive stack, so these hold the result for whichever stack was shown last;
     * shown always sets readTag and readDrive together.
     */
    private static CompoundTag readTag;
    private static DriveRules.Drive<ItemKey> readDrive;

    @Override
    public boolean m_5812_(ItemStack stack) {
        // A drive with something on it glints: it reads as carrying something without a tooltip.
        CompoundTag tag = stack.m_41783_();
        // Any non-empty Things list glints; hold removes the list once a drive empties, so an
        // empty drive falls back to the item's default.
        return (tag != null && !tag.m_128437_(TAG_THINGS, 10).isEmpty()) || super.m_5812_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";
        DriveRules.Drive<ItemKey> drive = shown(stack);

        // The drive's capacity first, then what is on it.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".item_drive.size",
                DigitalRules.bytes(drive.bytes()), MachineMenu.figure(drive.places()))
                .m_130940_(ChatFormatting.GRAY));

        // used() at zero or below picks the empty line, the same rule hold uses to clear the NBT.
        if (drive.used() <= 0) {
            tooltip.add(Component.m_237115_("tooltip." + ns + ".item_drive.empty")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".item_drive.use",
                    DigitalRules.bytes(drive.usedBytes()), MachineMenu.figure(drive.things()),
                    MachineMenu.figure(drive.used()), MachineMenu.figure(drive.places()))
                    .m_130940_(ChatFormatting.GOLD));
            // Up to three places, as DriveRules.largest picks them, are listed, each named from a
            // one-item stack of its kind so the NBT the key kept shapes the name.
            for (int place : DriveRules.largest(drive, ONE + ONE + ONE)) {
                ItemKey key = drive.kind(place);
                // A place that reports no kind is skipped rather than shown.
                if (key == null) continue;
                tooltip.add(Component.m_237110_("tooltip." + ns + ".item_drive.kind",
                        MachineMenu.figure(drive.count(place)), key.stack(1L).m_41786_())
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
        tooltip.add(Component.m_237115_("tooltip." + ns + ".item_drive.how")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
