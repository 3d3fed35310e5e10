/*
 * Gas canister item whose fluid lives in the stack through a FluidHandlerItemStack sized from the
 * item's size. Used on a block that exposes a fluid handler, it fills itself from the block, or
 * empties into it when the player sneaks. Used in the air while wearing a helm tagged as an air
 * suit, it turns held oxygen into the helm's air seconds and drains the matching cost. Gas kind 1
 * counts as oxygen; the tooltip and durability bar report what is held against capacity.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidHandlerItemStack;

/** A canister that carries gas and feeds an air suit's helm with oxygen. */
public class OxygenCanisterItem extends Item {
    /** Helms that take air from a canister. */
    public static final TagKey<Item> AIR_SUITS =
            ItemTags.create(new ResourceLocation("teldavo_realm_expansion", "air_suits"));

    /**
     * Normalised by OxygenCanisters.Rules.size; the one-argument constructor uses size 0.
     */
    private final int size;

    public OxygenCanisterItem(final Properties properties) { this(properties, 0); }

    public OxygenCanisterItem(final Properties properties, final int size) {
        super(properties);
        this.size = OxygenCanisters.Rules.size(size);
    }

    public int size() { return this.size; }
    public long capacity() { return OxygenCanisters.capacity(this.size); }

    @Override
    public ICapabilityProvider initCapabilities(final ItemStack stack, final CompoundTag nbt) {
        final long capacity = this.capacity();
        // The long capacity is converted by handlerCapacity into the int capacity the handler
        // works with.
        return new FluidHandlerItemStack(stack, OxygenCanisters.Rules.handlerCapacity(capacity)) {
            @Override
            public boolean canFillFluidType(final FluidStack fluid) {
                // Only gas kinds that canisterTakes accepts can go in; any other fluid is refused.
                return OxygenRules.canisterTakes(GasStore.kindOf(fluid));
            }

            /* Never reports a negative amount filled. */
            @Override
            public int fill(final FluidStack resource, final FluidAction action) {
                return Math.max(0, super.fill(resource, action));
            }
        };
    }

    public static long held(final ItemStack stack) {
        final IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).orElse(null);
        // Reads tank 0 only; a stack without a fluid handler counts as holding 0.
        return handler == null ? 0 : handler.getFluidInTank(0).getAmount();
    }

    public static int gas(final ItemStack stack) {
        final IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).orElse(null);
        return handler == null ? 0 : GasStore.kindOf(handler.getFluidInTank(0));
    }

    public static long oxygen(final ItemStack stack) {
        // Any gas other than kind 1 counts as 0 oxygen, however much is held.
        return gas(stack) == 1 ? held(stack) : 0;
    }

    @Override
    public InteractionResult onItemUseFirst(final ItemStack stack, final UseOnContext context) {
        final Level level = context.m_43725_();
        final BlockEntity entity = level.m_7702_(context.m_8083_());
        if (entity == null) return InteractionResult.PASS;
        // Oxygen tanks hand over their own handler; any other block entity is asked for its
        // capability on the clicked face.
        final IFluidHandler target = entity instanceof OxygenTankBlockEntity tank
                ? tank.handler()
                : entity.getCapability(ForgeCapabilities.FLUID_HANDLER, context.m_43719_()).orElse(null);
        if (target == null) return InteractionResult.PASS;
        // The client reports success once a target is found, but only the server moves fluid and
        // sends messages.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        final IFluidHandlerItem canister = FluidUtil.getFluidHandler(stack).orElse(null);
        final Player player = context.m_43723_();
        if (canister == null || player == null) return InteractionResult.PASS;

        /* Sneak to empty it into the block; otherwise fill it from the block. */
        final boolean emptying = player.m_36341_();
        // At most one full canister capacity moves per use. Sneaking makes the block the
        // destination, and otherwise the canister is.
        final FluidStack moved = emptying
                ? FluidUtil.tryFluidTransfer(target, canister, OxygenCanisters.Rules.handlerCapacity(this.capacity()), true)
                : FluidUtil.tryFluidTransfer(canister, target, OxygenCanisters.Rules.handlerCapacity(this.capacity()), true);

        if (moved.isEmpty()) {
            say(player, emptying ? "oxygen_canister.nothing_out" : "oxygen_canister.nothing_in");
        } else {
            // The arguments are the amount moved, the amount now held, and the capacity.
            say(player, emptying ? "oxygen_canister.emptied" : "oxygen_canister.filled",
                    MachineMenu.figure(moved.getAmount()),
                    MachineMenu.figure(held(stack)),
                    MachineMenu.figure(this.capacity()));
        }
        return InteractionResult.SUCCESS;
    }

    /** Using it with an air suit helm on gives the helm air from the canister's oxygen. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.m_21120_(hand);
        final ItemStack helm = player.m_6844_(EquipmentSlot.HEAD);
        // Without a tagged helm, only the server sends the message; both sides return the same
        // result.
        if (helm.m_41619_() || !helm.m_204117_(AIR_SUITS)) {
            if (!level.m_5776_()) say(player, "oxygen_canister.no_suit");
            return InteractionResultHolder.m_19098_(stack);
        }
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(stack);

        final int holding = gas(stack);
        // Kinds 0 and 1 pass; any other gas is named in a refusal and nothing is given.
        if (holding != 0 && holding != 1) {
            say(player, "oxygen_canister.not_oxygen", Component.m_237115_(OxygenMenu.gasKey(holding)));
            return InteractionResultHolder.m_19096_(stack);
        }

        final int cap = helmCap(player, helm);
        final int air = BattlesuitRules.airSeconds(helm.m_41783_());
        final long held = oxygen(stack);
        // The seconds given depend on held oxygen, the helm's current air and its cap. Zero or
        // less means nothing can be given.
        final int gives = OxygenRules.airSecondsGiven(held, air, cap);
        if (gives <= 0) {
            // The reason is chosen in order: under 10 held gives "empty", else a cap of 0 or less
            // gives "no_tank", else "helm_full". For example, 5 held reads as empty even when the
            // helm is full.
            say(player,
                    held < 10L ? "oxygen_canister.empty" : cap <= 0 ? "oxygen_canister.no_tank" : "oxygen_canister.helm_full",
                    BattlesuitRules.clock(air));
            return InteractionResultHolder.m_19096_(stack);
        }

        // Air is written before the drain, and the drain amount is airCost of the seconds actually
        // given, cast to int.
        BattlesuitRules.setAirSeconds(helm.m_41784_(), air + gives);
        final IFluidHandlerItem canister = FluidUtil.getFluidHandler(stack).orElse(null);
        if (canister != null) canister.drain((int) OxygenRules.airCost(gives), IFluidHandler.FluidAction.EXECUTE);
        say(player, "oxygen_canister.breathed", BattlesuitRules.clock(gives),
                BattlesuitRules.clock(air + gives), MachineMenu.figure(oxygen(stack)));
        return InteractionResultHolder.m_19096_(stack);
    }

    /** How many air seconds the helm can hold: the wearer's tank for piece 0, otherwise no limit. */
    static int helmCap(final Player player, final ItemStack helm) {
        // Piece 0 is capped by the wearer's tank capacity; any other piece has no practical limit.
        return BattlesuitArmorItem.pieceOf(helm) == 0
                ? BattlesuitWearer.state(player).tankCapacity()
                : Integer.MAX_VALUE;
    }

    private static void say(final Player player, final String key, final Object... args) {
        // Every key is prefixed with message.teldavo_black_tech.
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech." + key, args), true);
    }

    @Override
    public void m_7373_(final ItemStack stack, final Level level, final List<Component> tooltip, final TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        final String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".oxygen_canister.held",
                        new Object[]{Component.m_237115_(OxygenMenu.gasKey(gas(stack))),
                        MachineMenu.figure(held(stack)),
                        MachineMenu.figure(this.capacity())})
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".oxygen_canister.tank")
                .m_130940_(ChatFormatting.GRAY));
        // The 10 shown here matches the under-10 threshold used for the "empty" message.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".oxygen_canister.helm",
                new Object[]{MachineMenu.figure(10L)}).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * The bar shows whenever any gas is held, of any kind.
     */
    @Override public boolean m_142522_(final ItemStack stack) { return held(stack) > 0; }

    @Override
    public int m_142158_(final ItemStack stack) {
        // Width comes from held against capacity through barWidth.
        return OxygenCanisters.Rules.barWidth(held(stack), this.capacity());
    }

    /**
     * A fixed colour value, regardless of the gas held.
     */
    @Override public int m_142159_(final ItemStack stack) { return 0x5AAADC; }
}
