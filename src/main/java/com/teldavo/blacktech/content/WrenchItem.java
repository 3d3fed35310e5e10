/*
 * Decides what one wrench click on a block does by testing in a fixed order: a burnt-out machine
 * is mended, then a fan is turned, then a set brush dresses a camo wearer, then a screen is
 * turned, and otherwise the clicked face's side mode is cycled. Each branch that acts returns
 * SUCCESS early when m_5776_ is true and changes state only on the other path, where it returns
 * CONSUME. The brush lives in a compound on the stack's tag. setBrush writes it, and brush() reads
 * it back for both the click handler and the tooltip. The looks menu receives the hand holding the
 * wrench through the open-screen buffer.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The wrench: mends burnt-out machines, turns fans and screens and cycles machine side modes.
 * With a brush set it dresses camo wearers instead. Sneak-use into the air opens the looks menu.
 */
public class WrenchItem extends Item {
    /**
     * Key of the compound on the stack's tag that holds the brush; the three keys below name the
     * fields inside it.
     */
    static final String TAG_BRUSH = "Brush";
    private static final String TAG_KIND = "Kind";
    private static final String TAG_PAINT = "Paint";
    private static final String TAG_BLOCK = "Block";

    public WrenchItem(Properties properties) {
        super(properties);
    }

    /**
     * Runs before the block's own use handling, so the order of checks sets priority: mending and
     * fan turning happen even with a brush set, while any set brush, including kind 3, keeps the
     * wrench away from screens and side modes.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        var level = ctx.m_43725_();
        // A burnt-out machine is mended by one wrench blow.
        if (level.m_7702_(ctx.m_8083_()) instanceof MachineBlockEntity fried
                && fried.fried()) {
            // When m_5776_ is true, SUCCESS is returned without mending; the repair and the
            // message happen only on the other side.
            if (level.m_5776_()) return InteractionResult.SUCCESS;
            fried.mendBurnout();
            var player = ctx.m_43723_();
            // The context may carry no player; the repair still happens, only the message is
            // skipped.
            if (player != null) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_black_tech.machine.mended"),
                        true);
            }
            return InteractionResult.CONSUME;
        }
        // A wrench blow turns a fan.
        if (level.m_8055_(ctx.m_8083_()).m_60734_() instanceof FanBlock) {
            if (!level.m_5776_()) FanBlock.turn(level, ctx.m_8083_(), ctx.m_43723_());
            return level.m_5776_() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        var brush = brush(stack);
        // With a brush set, the wrench only dresses camo wearers.
        if (brush.kind() != 0) {
            if (level.m_7702_(ctx.m_8083_()) instanceof Camo.Wearer wearer) {
                return dress(wearer, brush, ctx);
            }
            // PASS lets a non-wearer block handle the click itself instead of the brush being
            // wasted on it.
            return InteractionResult.PASS;
        }
        if (level.m_7702_(ctx.m_8083_()) instanceof ScreenBlockEntity screen) {
            return turnScreen(screen, ctx);
        }
        // Only machines whose sides report at least one configurable kind reach the cycling code;
        // every other block passes.
        if (!(level.m_7702_(ctx.m_8083_()) instanceof MachineBlockEntity machine)
                || !machine.sides().any()) return InteractionResult.PASS;
        // Cycle the clicked face's side mode; sneaking picks which kind is cycled.
        var player = ctx.m_43723_();
        // FaceRules.wrenchKind picks which side kind to cycle from what the machine allows and
        // whether the player sneaks, with a missing player counted as not sneaking; a negative
        // result means no kind applies.
        int kind = FaceRules.wrenchKind(machine.sides().can(0), machine.sides().can(1),
                player != null && player.m_36341_());
        if (kind < 0) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        var side = ctx.m_43719_();
        // Cycling happens before the message is built, so the mode read back below is the new one.
        machine.cycleSide(kind, side.m_122411_());
        if (player != null) {
            String ns = "teldavo_black_tech";
            // FACE_WORDS is indexed by the face's m_122411_ value, KIND_WORDS by kind and
            // SIDE_WORDS by the new mode, which builds three translation keys that fill the
            // "sides.<ns>.line" pattern.
            var face = Component.m_237115_("sides." + ns + ".face."
                    + MachineMenu.FACE_WORDS[side.m_122411_()]);
            var part = Component.m_237115_("sides." + ns + ".kind."
                    + MachineMenu.KIND_WORDS[kind]);
            var mode = Component.m_237115_("sides." + ns + ".mode."
                    + MachineMenu.SIDE_WORDS[machine.sides().mode(kind, side)]);
            player.m_5661_(Component.m_237110_(
                    "sides." + ns + ".line", face, part, mode), true);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Wrenches a screen on the clicked face; faces the screen cannot turn to are passed on.
     * The player is told whether it turned to face the side or by a quarter.
     */
    private static InteractionResult turnScreen(ScreenBlockEntity screen, UseOnContext ctx) {
        var screenState = screen.m_58900_();
        // A screen block entity whose block is not a ScreenBlock is passed on untouched.
        if (!(screenState.m_60734_() instanceof ScreenBlock panel)) return InteractionResult.PASS;
        var side = ctx.m_43719_();
        // ScreenRules.wrenched is asked first, using the panel's fullness, its FACING index and
        // the clicked face index; zero means this face does nothing, so the click passes before
        // any change.
        int would = ScreenRules.wrenched(panel.full(),
                screenState.m_61143_(ScreenBlock.FACING).m_122411_(), side.m_122411_());
        if (would == 0) return InteractionResult.PASS;
        if (ctx.m_43725_().m_5776_()) return InteractionResult.SUCCESS;
        // screen.wrench does the turn and reports the outcome: 1 gives the face message naming the
        // clicked side, any other non-zero value gives the quarter message, and 0 sends nothing
        // but still consumes the click.
        int done = screen.wrench(side);
        var player = ctx.m_43723_();
        if (player != null && done != 0) {
            String ns = "teldavo_black_tech";
            var message = done == 1
                    ? Component.m_237110_("message." + ns + ".screen.wrench.face",
                            Component.m_237115_("sides." + ns + ".face"
                                    + "." + MachineMenu.FACE_WORDS[side.m_122411_()]))
                    : Component.m_237115_(
                            "message." + ns + ".screen.wrench.quarter");
            player.m_5661_(message, true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            InteractionHand hand) {
        var stack = player.m_21120_(hand);
        // Without sneaking, or when the camo is not registered, the stack is handed back through
        // m_19098_ and nothing opens.
        if (!player.m_36341_() || !BlackTechCamo.registered()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // The ray ignores fluids, so looking at water still counts as air; any block hit passes
        // instead, leaving block clicks to onItemUseFirst.
        if (m_41435_(level, player, ClipContext.Fluid.NONE).m_6662_() != HitResult.Type.MISS) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // The menu is opened only through a ServerPlayer, and the hand is written as extra data so
        // the menu on the other end is built for the same hand.
        if (player instanceof ServerPlayer server) {
            NetworkHooks.openScreen(server, new SimpleMenuProvider(
                    (id, inv, who) -> new CamoMenu(id, inv, hand),
                    Component.m_237115_("container.teldavo_black_tech.looks")),
                    buffer -> buffer.m_130068_(hand));
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /** Lays the brush's look on a camo wearer, or takes the look off, and tells the player. */
    private static InteractionResult dress(Camo.Wearer wearer, Brush brush, UseOnContext ctx) {
        // When m_5776_ is true, SUCCESS is returned at once; the wearer's look is changed only on
        // the other side.
        if (ctx.m_43725_().m_5776_()) return InteractionResult.SUCCESS;
        var now = wearer.dress().look();
        var laid = brush.look();
        // CamoRules.struck receives the brush kind, whether the wearer takes a whole block,
        // whether the brush would lay exactly the look already worn (never true for a plain brush
        // look), and whether anything is worn now; its outcome number chooses both the change and
        // the message.
        int struck = CamoRules.struck(brush.kind(), wearer.wearsWhole(),
                !laid.plain() && laid.equals(now), !now.plain());
        // 1 paints and 2 wears a block; other outcomes may leave the wearer bare.
        if (struck == 1 || struck == 2) {
            wearer.wearLook(laid);
        } else if (CamoRules.leavesBare(struck)) {
            wearer.wearLook(Camo.Look.PLAIN);
        }
        var player = ctx.m_43723_();
        if (player != null) {
            String key = "message.teldavo_black_tech.looks.";
            // Outcome 1 names the paint, 2 names the worn block, and 3 and 5 share the taken-off
            // message; any unlisted number sends nothing, though CONSUME is still returned.
            MutableComponent said = switch (struck) {
                case 1 -> Component.m_237110_(key + "painted", paintName(laid.paint()));
                case 2 -> Component.m_237110_(key + "worn", laid.worn().m_60734_().m_49954_());
                case 3, 5 -> Component.m_237115_(key + "taken_off");
                case 4 -> Component.m_237115_(key + "not_whole");
                case 6 -> Component.m_237115_(key + "bare");
                default -> null;
            };
            if (said != null) player.m_5661_(said, true);
        }
        return InteractionResult.CONSUME;
    }

    /** A wrench's brush. Kinds: 0 none, 1 paint, 2 wear a block, 3 clear. */
    public record Brush(int kind, int paint, Block block) {
        /**
         * NONE holds kind 0, paint -1 and no block, the same values brush() treats as absent.
         */
        static final Brush NONE = new Brush(0, -1, null);

        /** The dress the held brush asks of the body. */
        public Camo.Look look() {
            if (kind == 1) return Camo.Look.painted(paint);
            // Kind 2 without a block, kind 3 and any other kind all fall through to PLAIN, which
            // is how a clearing brush lays a bare look.
            if (kind == 2 && block != null) return Camo.Look.wearing(block.m_49966_());
            return Camo.Look.PLAIN;
        }
    }

    /** The brush stored on the stack, or NONE if it is missing or incomplete. */
    public static Brush brush(ItemStack stack) {
        // A stack with no tag, or a tag without the brush compound, reads as NONE.
        var data = stack.m_41783_();
        if (data == null || !data.m_128441_(TAG_BRUSH)) return Brush.NONE;
        var brush = data.m_128469_(TAG_BRUSH);
        // Kind and paint pass through CamoRules.readBrush and readPaint; a missing Paint key is
        // read as -1 before that.
        int kind = CamoRules.readBrush(brush.m_128451_(TAG_KIND));
        int paint = CamoRules.readPaint(brush.m_128441_(TAG_PAINT)
                ? brush.m_128451_(TAG_PAINT) : -1);
        var id = ResourceLocation.m_135820_(brush.m_128461_(TAG_BLOCK));
        // An id that m_135820_ cannot parse leaves the block null, which later turns a kind 2
        // brush into NONE.
        Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
        // A block that cannot be worn is dropped from the brush.
        if (block != null && !Camo.wearable(block.m_49966_())) block = null;
        // Example: kind 1 with paint -1, or kind 2 whose block is missing or not wearable,
        // collapses to NONE. The block is kept only for kind 2, so a kind 1 tag that also names a
        // block carries no block.
        if (kind == 1 && paint == -1 || kind == 2 && block == null) return Brush.NONE;
        return new Brush(kind, paint, kind == 2 ? block : null);
    }

    /** Stores the brush on the stack; kind 0 removes it. */
    public static void setBrush(ItemStack stack, int kind, int paint, Block block) {
        if (kind == 0) {
            stack.m_41749_(TAG_BRUSH);
            return;
        }
        var brush = new CompoundTag();
        brush.m_128405_(TAG_KIND, kind);
        // Paint is stored only for kind 1 and the block id only for kind 2 with a block; kind 3
        // stores just the kind. A kind 2 call with a null block writes a tag that brush() reads
        // back as NONE.
        if (kind == 1) brush.m_128405_(TAG_PAINT, paint);
        if (kind == 2 && block != null) {
            // The block is saved as its registry key string, which brush() parses back into a
            // block.
            brush.m_128359_(TAG_BLOCK, String.valueOf(ForgeRegistries.BLOCKS.getKey(block)));
        }
        // Writing a fresh compound under the same key replaces the whole earlier brush, so stale
        // Paint or Block fields do not linger.
        stack.m_41784_().m_128365_(TAG_BRUSH, brush);
    }

    /**
     * Builds the vanilla colour translation key from a dye id. Ids reaching here from brush() have
     * passed readPaint and are never -1, since kind 1 with paint -1 becomes NONE.
     */
    public static Component paintName(int dye) {
        return Component.m_237115_("color.minecraft." + DyeColor.m_41053_(dye).m_41065_());
    }

    /**
     * The brush is read through brush(), so a rejected tag shows no brush line. Case 2 can call
     * block() directly because brush() never returns kind 2 without a block; the four usage lines
     * follow in every case.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
            TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";
        var brush = brush(stack);
        switch (brush.kind()) {
            case 1 -> tooltip.add(Component.m_237110_(
                    "tooltip." + ns + ".engineers_wrench.brush.paint",
                    paintName(brush.paint())).m_130940_(ChatFormatting.GOLD));
            case 2 -> tooltip.add(Component.m_237110_(
                    "tooltip." + ns + ".engineers_wrench.brush.wear",
                    brush.block().m_49954_()).m_130940_(ChatFormatting.GOLD));
            case 3 -> tooltip.add(Component.m_237115_(
                    "tooltip." + ns + ".engineers_wrench.brush.clear")
                    .m_130940_(ChatFormatting.GOLD));
            default -> { }
        }
        tooltip.add(Component.m_237115_(
                "tooltip." + ns + ".engineers_wrench.shows")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(
                "tooltip." + ns + ".engineers_wrench.colours")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(
                "tooltip." + ns + ".engineers_wrench.use")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_(
                "tooltip." + ns + ".engineers_wrench.looks")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
