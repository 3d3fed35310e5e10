/*
 * Turns a held linking tool into a two-step pointer: using it on an ordinary block stores that
 * block's dimension, packed position and registry id in the stack's tag, and using it on a screen,
 * logic computer, energy beamer, furnace, overseer core or storage block then reads those three
 * values back to make a link. onItemUseFirst does all block work on the server and tries the
 * targets in a fixed order, where each earlier target may claim the click and a declined attempt
 * falls through to later ones and finally to re-marking the clicked block. The static accessors
 * and wipe are the only readers and writers of the tag, and every other method goes through them.
 * Right-clicking a drone hands the mark to it, sneak-using in the air clears it, and the tooltip
 * and glint show whether a mark is held.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class SignalLinkItem extends Item {

    /**
     * The three tag keys are written together by mark and removed together by wipe, so a stack
     * holds either all of them or none.
     */
    static final String TAG_WORLD = "SignalWorld";
    static final String TAG_PLACE = "SignalPlace";
    static final String TAG_BLOCK = "SignalBlock";

    public SignalLinkItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns "" both when there is no tag and when the key holds something other than a string.
     * Callers treat the empty result as "nothing marked".
     */
    static String markedWorld(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 8 = string tag type
        return tag != null && tag.m_128425_(TAG_WORLD, 8)
                ? tag.m_128461_(TAG_WORLD) : "";
    }

    /**
     * With no tag, or with no SignalPlace key, the long read is 0, so an unmarked stack still
     * yields the position that 0 unpacks to. Callers check markedWorld first when that matters.
     */
    static BlockPos markedPlace(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return BlockPos.m_122022_(tag == null ? 0L : tag.m_128454_(TAG_PLACE));
    }

    /**
     * Without a tag this gives ""; with a tag, a missing key also reads as "" through the standard
     * getString. Linking code compares this id with the block now at the marked place to see
     * whether it was replaced.
     */
    static String markedBlock(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(TAG_BLOCK);
    }

    /**
     * Removes only the three signal keys, so any other data on the stack's tag is kept.
     */
    static void wipe(ItemStack stack) {
        stack.m_41749_(TAG_WORLD);
        stack.m_41749_(TAG_PLACE);
        stack.m_41749_(TAG_BLOCK);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Order matters: screens are checked first, then computers, beamers, furnaces, the
        // overseer core, storage groups, and finally mark. A branch that returns SUCCESS stops the
        // chain; a link helper returning false lets the click fall through, so an unmarked stack
        // used on a computer ends up marking the computer itself.
        Level level = context.m_43725_();
        // The client reports success at once and does nothing else, so all state changes and
        // messages happen only on the server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel here)) {
            return InteractionResult.PASS;
        }
        Player player = context.m_43723_();
        BlockPos pos = context.m_8083_();
        // Sneaking on a screen always unlinks it. Otherwise the link goes to screen.lead() rather
        // than the clicked block entity, so a multi-block screen is linked through its lead. When
        // no player is present this is a non-sneaking link, and its messages are dropped by tell.
        if (level.m_7702_(pos) instanceof ScreenBlockEntity screen) {
            if (player != null && player.m_36341_()) {
                screen.unlink();
                tell(player, "signal_link.unlinked", true);
            } else {
                link(stack, here, screen.lead(), player);
            }
            return InteractionResult.SUCCESS;
        }
        // A missing player counts as not sneaking. The computer, beamer and furnace branches also
        // require a player, so clicks without one skip straight to the overseer and storage
        // checks.
        boolean sneaking = player != null && player.m_36341_();
        if (player != null && level.m_7702_(pos) instanceof LogicComputerBlockEntity computer) {
            if (sneaking) {
                computer.clearLinks(player);
                return InteractionResult.SUCCESS;
            }
            if (linkComputer(stack, here, computer, player)) {
                return InteractionResult.SUCCESS;
            }
        }
        if (player != null && level.m_7702_(pos) instanceof EnergyBeamerBlockEntity beamer) {
            if (sneaking) {
                beamer.unlink();
                tell(player, "signal_link.beam_unlinked", false);
                return InteractionResult.SUCCESS;
            }
            if (linkBeamer(stack, beamer, player)) {
                return InteractionResult.SUCCESS;
            }
        }
        if (player != null && FurnaceLinks.target(level.m_7702_(pos))) {
            if (sneaking) {
                FurnaceLinks.unlinkAll(here, pos, player);
                return InteractionResult.SUCCESS;
            }
            if (FurnaceLinks.linkMarked(stack, here, pos, player)) {
                return InteractionResult.SUCCESS;
            }
        }
        // The core is looked up from the stored mark, not from the clicked block. If there is no
        // matching core, or useOn declines, the click goes on to storage handling.
        OverseerBlockEntity core = Overseer.markedCore(here, markedWorld(stack),
                markedPlace(stack), markedBlock(stack));
        if (core != null && Overseer.useOn(here, core, pos, player, sneaking)) {
            return InteractionResult.SUCCESS;
        }
        StoreGroups groups = StoreGroups.of(here);
        // Untying needs a sneak and a block already in a group; tying needs no sneak and a mark
        // that tiesTo accepts. A sneak on an ungrouped block falls to mark and replaces the
        // current mark.
        if (sneaking && groups.tied(pos)) {
            untie(here, pos, groups, player);
            return InteractionResult.SUCCESS;
        }
        if (!sneaking && tiesTo(stack, here, pos)) {
            tie(stack, here, pos, groups, player);
            return InteractionResult.SUCCESS;
        }
        mark(stack, here, pos, player);
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns false, so the caller tries other handlers, when nothing is marked or when the mark
     * is the computer itself. Returns true once it has either linked or told the player why not.
     */
    private static boolean linkComputer(ItemStack stack, ServerLevel level,
                                        LogicComputerBlockEntity computer, Player player) {
        String world = markedWorld(stack);
        if (world.isEmpty()) {
            return false;
        }
        if (!world.equals(level.m_46472_().m_135782_().toString())) {
            tell(player, "signal_link.other_world", true);
            return true;
        }
        BlockPos source = markedPlace(stack);
        if (source.equals(computer.m_58899_())) {
            return false;
        }
        // The raw id string is used as the fallback name when the source chunk is not loaded,
        // because the block cannot be read there. In that case the link is made without checking
        // the block.
        Component name = Component.m_237113_(markedBlock(stack));
        if (level.m_46749_(source)) {
            Block block = level.m_8055_(source).m_60734_();
            net.minecraft.resources.ResourceLocation there =
                    ForgeRegistries.BLOCKS.getKey(block);
            // A loaded source whose block no longer matches the stored id means the marked block
            // was removed or replaced, so the mark is dropped rather than linked.
            if (there == null || !there.toString().equals(markedBlock(stack))) {
                wipe(stack);
                tell(player, "signal_link.gone", true);
                return true;
            }
            name = block.m_49954_();
        }
        computer.link(source, name, player);
        return true;
    }

    /**
     * Unlike linkComputer, this neither checks the dimension nor loads the target. It only
     * requires the stored id to be the energy receiver and passes the marked world string through
     * to the beamer.
     */
    private static boolean linkBeamer(ItemStack stack, EnergyBeamerBlockEntity beamer,
                                      Player player) {
        String world = markedWorld(stack);
        if (world.isEmpty()) {
            return false;
        }
        if (!"teldavo_black_tech:energy_receiver".equals(markedBlock(stack))) {
            tell(player, "signal_link.beam_not_receiver", true);
            return true;
        }
        BlockPos target = markedPlace(stack);
        beamer.link(world, target);
        tell(player, Component.m_237110_(
                "message.teldavo_black_tech.signal_link.beam_linked",
                new Object[]{Component.m_237113_(world + " " + target.m_123344_())}), false);
        return true;
    }

    /**
     * Accepts only when every check passes: same dimension, a different position, the marked chunk
     * loaded, both blocks inventories, and the marked block still matching its stored id. Any
     * failure lets onItemUseFirst fall back to re-marking.
     */
    private static boolean tiesTo(ItemStack stack, ServerLevel level, BlockPos pos) {
        if (!markedWorld(stack).equals(level.m_46472_().m_135782_().toString())) {
            return false;
        }
        BlockPos marked = markedPlace(stack);
        if (marked.equals(pos) || !level.m_46749_(marked)
                || !StoreGroups.inventory(level, pos)) {
            return false;
        }
        net.minecraft.resources.ResourceLocation there =
                ForgeRegistries.BLOCKS.getKey(level.m_8055_(marked).m_60734_());
        return there != null && there.toString().equals(markedBlock(stack))
                && StoreGroups.inventory(level, marked);
    }

    /** 把点中的仓位并入标记方块所在的组。 */
    private static void tie(ItemStack stack, ServerLevel level, BlockPos pos,
                            StoreGroups groups, Player player) {
        String ns = "teldavo_black_tech";
        BlockPos marked = markedPlace(stack);
        Component name = level.m_8055_(pos).m_60734_().m_49954_();
        // For a two-part block, the clicked half is refused when its other half is the mark or
        // already in the mark's group, so one container is never added twice under two positions.
        BlockPos half = StoreGroups.otherHalf(level.m_8055_(pos), pos);
        if (half != null && (half.equals(marked) || groups.members(level, marked).contains(half))) {
            tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.group_same", new Object[]{name}), true);
            return;
        }
        for (BlockPos member : groups.members(level, marked)) {
            if (QiankunChests.oneChest(level, pos, member)) {
                tell(player, Component.m_237110_(
                        "message." + ns + ".qiankun.group_same", new Object[]{name}), true);
                return;
            }
        }
        // Distance is measured from the group's anchor, not from the marked block. For example, an
        // anchor at (0,64,0) and a click at (3,64,-4) give dx=3, dy=0, dz=-4 for StoreGroupRules
        // to judge.
        BlockPos main = groups.anchor(marked);
        long dx = pos.m_123341_() - main.m_123341_();
        long dy = pos.m_123342_() - main.m_123342_();
        long dz = pos.m_123343_() - main.m_123343_();
        int result = groups.tie(marked, pos, StoreGroupRules.inReach(dx, dy, dz));
        // groups.tie reports its outcome as a code: 1 tied, 2 already in the group, -2 too far, -1
        // full, -3 in another group. Any other value is reported as group_same. Only code 1 is
        // sent outside the action bar.
        switch (result) {
            case 1 -> tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.tied",
                    new Object[]{name, level.m_8055_(main).m_60734_().m_49954_(),
                    ScreenRules.figure(groups.size(pos))}), false);
            case 2 -> tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.group_already", new Object[]{name}), true);
            case -2 -> tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.group_far",
                    new Object[]{ScreenRules.figure(StoreGroupRules.distance(dx, dy, dz)),
                    ScreenRules.figure(30L)}), true);
            case -1 -> tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.group_full",
                    new Object[]{ScreenRules.figure(100L)}), true);
            case -3 -> tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.group_other", new Object[]{name}), true);
            default -> tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.group_same", new Object[]{name}), true);
        }
    }

    /** Shift 将仓位脱开组内，并提示组是否仍然成立。 */
    private static void untie(ServerLevel level, BlockPos pos, StoreGroups groups, Player player) {
        String ns = "teldavo_black_tech";
        // The remaining size is read before untie removes the block. For example, a group of 3
        // leaves 2 and reports untied_group, while a group of 2 leaves 1 and reports group_gone.
        int left = groups.size(pos) - 1;
        groups.untie(pos);
        Component name = level.m_8055_(pos).m_60734_().m_49954_();
        if (left < 2) {
            tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.group_gone", new Object[]{name}), false);
        } else {
            tell(player, Component.m_237110_(
                    "message." + ns + ".signal_link.untied_group",
                    new Object[]{name, ScreenRules.figure(left)}), false);
        }
    }

    /** 记下所点方块的维度、位置和方块 id，并列出它能提供的读数。 */
    private static void mark(ItemStack stack, ServerLevel level, BlockPos pos, Player player) {
        // An unregistered block stores "" as its id. Such a mark can never match in tiesTo, and it
        // wipes the stack when used in link or linkComputer while the block is loaded.
        Block block = level.m_8055_(pos).m_60734_();
        net.minecraft.resources.ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        // getOrCreateTag is used here because marking is the only place that may have to create
        // the tag.
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_WORLD, level.m_46472_().m_135782_().toString());
        tag.m_128356_(TAG_PLACE, pos.m_121878_());
        tag.m_128359_(TAG_BLOCK, id == null ? "" : id.toString());
        tell(player, Component.m_237110_(
                "message.teldavo_black_tech.signal_link.marked",
                new Object[]{block.m_49954_(), readings(ScreenSources.offers(level, pos))}), false);
        // Extra hint for inventories, since only inventory marks can later be tied into storage
        // groups.
        if (StoreGroups.inventory(level, pos)) {
            tell(player, "signal_link.mark_inventory", false);
        }
    }

    /** 把标记连接到屏幕主控。 */
    private static void link(ItemStack stack, ServerLevel level, ScreenBlockEntity screen,
                             Player player) {
        String world = markedWorld(stack);
        if (world.isEmpty()) {
            tell(player, "signal_link.none", true);
            return;
        }
        // The link is refused when nothing is marked or the mark is in another dimension. Neither
        // case clears the mark.
        if (!world.equals(level.m_46472_().m_135782_().toString())) {
            tell(player, "signal_link.other_world", true);
            return;
        }
        BlockPos source = markedPlace(stack);
        // When the source chunk is not loaded, the block-id check and the offers check are both
        // skipped, and reach is computed with a null block entity. The link still goes ahead.
        boolean loaded = level.m_46749_(source);
        if (loaded) {
            net.minecraft.resources.ResourceLocation there =
                    ForgeRegistries.BLOCKS.getKey(level.m_8055_(source).m_60734_());
            if (there == null || !there.toString().equals(markedBlock(stack))) {
                wipe(stack);
                tell(player, "signal_link.gone", true);
                return;
            }
        }
        // 距离按屏幕主控的位置计算。
        BlockPos at = screen.m_58899_();
        long dx = source.m_123341_() - at.m_123341_();
        long dy = source.m_123342_() - at.m_123342_();
        long dz = source.m_123343_() - at.m_123343_();
        int reach = screen.reachFor(loaded ? level.m_7702_(source) : null);
        // The allowed reach depends on the source block entity through screen.reachFor. The
        // rejection message shows both the measured distance and that reach in words.
        if (!ScreenRules.within(reach, true, dx, dy, dz)) {
            tell(player, Component.m_237110_(
                    "message.teldavo_black_tech.signal_link.far",
                    new Object[]{ScreenRules.figure(ScreenRules.blocksAway(dx, dy, dz)),
                    ScreenItem.reachWords(reach)}), true);
            return;
        }
        // Refuses sources that offer no reading this kind of screen can show, and leaves the
        // screen unchanged.
        if (loaded && ScreenRules.offeredFor(screen.kind(),
                ScreenSources.offers(level, source)).isEmpty()) {
            tell(player, "signal_link.nothing", true);
            return;
        }
        screen.link(world, source, markedBlock(stack));
        Component shown = ScreenSources.readingName(screen.reading());
        tell(player, Component.m_237110_(
                "message.teldavo_black_tech.signal_link.linked",
                new Object[]{level.m_8055_(source).m_60734_().m_49954_(), shown}), false);
        // Linking succeeds even when the screen's status then counts as offline. The player just
        // gets an extra notice.
        if (ScreenRules.offline(screen.status())) {
            tell(player, "signal_link.offline", false);
        }
    }

    /** 把读数名称用逗号连成一行。 */
    static Component readings(java.util.List<String> readings) {
        // Joins with ", " only between entries. For example, ["a","b"] yields name(a), name(b),
        // and an empty list yields an empty component.
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < readings.size(); i++) {
            if (i > 0) {
                out.m_130946_(", ");
            }
            out.m_7220_(ScreenSources.readingName(readings.get(i)));
        }
        return out;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
                                     InteractionHand hand) {
        // Only drones react. The mark is passed even when blank, in which case the world is "" and
        // the position is the one unpacked from 0, and the drone decides what to do with that.
        if (target instanceof DroneEntity drone) {
            if (player.m_9236_().m_5776_()) {
                return InteractionResult.SUCCESS;
            }
            if (player.m_9236_() instanceof ServerLevel here) {
                drone.tieCourier(player, here, markedWorld(stack), markedPlace(stack));
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Sneak-use in the air clears the mark only when one exists. Clearing runs on the server,
        // while both sides return the sided success result, and without a mark the use simply
        // passes.
        if (player.m_6144_() && !markedWorld(stack).isEmpty()) {
            if (!level.m_5776_()) {
                wipe(stack);
                tell(player, "signal_link.wiped", true);
            }
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Makes the stack glint exactly while a mark is stored.
        return !markedWorld(stack).isEmpty();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines,
                        TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        if (markedWorld(stack).isEmpty()) {
            lines.add(Component.m_237115_("tooltip." + ns + ".signal_link.blank")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            // Marked stacks show the stored coordinates and blank stacks show a hint. The three
            // usage lines are added in both cases.
            BlockPos at = markedPlace(stack);
            lines.add(Component.m_237110_(
                    "tooltip." + ns + ".signal_link.marked",
                    new Object[]{at.m_123341_(), at.m_123342_(), at.m_123343_()})
                    .m_130940_(ChatFormatting.AQUA));
        }
        lines.add(Component.m_237115_("tooltip." + ns + ".signal_link.use")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip." + ns + ".signal_link.unlink")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip." + ns + ".signal_link.tie")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Short keys are prefixed with the mod's message namespace. For example, "signal_link.none"
     * becomes "message.teldavo_black_tech.signal_link.none".
     */
    private static void tell(Player player, String key, boolean bar) {
        tell(player, Component.m_237115_("message.teldavo_black_tech." + key), bar);
    }

    private static void tell(Player player, Component line, boolean bar) {
        // Calls made without a player, such as a use context with none, send nothing. The bar flag
        // chooses the action bar over chat.
        if (player != null) {
            player.m_5661_(line, bar);
        }
    }
}
