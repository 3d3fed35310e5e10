/*
 * Builds the Star Forge screen's container in two ways: on the server over the block entity's own
 * slots, save callback and readout, and on the client from a position read off the network buffer.
 * The client path finds the forge in the client level and falls back to nothing() for either slot
 * when no forge is found there, with a SimpleContainerData(29) in place of the readout. Beyond the
 * slots it supplies the unit keys, a recipe list built from StarForgeRecipe.all, and a ghost
 * preview of the result for whatever sits in the first slot.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * The Star Forge's screen: immortal spiritual energy is the upper unit, forge power the lower.
 */
public class StarForgeMenu extends MachineMenu {

    /**
     * Kept for the recipe queries in recipeLines and ghost.
     */
    private final Level level;

    public StarForgeMenu(int id, Inventory inventory, StarForgeBlockEntity machine) {
        super(BlackTechMenus.STAR_FORGE.get(), id, inventory, machine.input(), machine.output(),
                machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                BlackTechBlocks.STAR_FORGE.get());
        this.level = inventory.f_35978_.m_9236_();
    }

    /** The client constructor, given the block the screen opened on. */
    public StarForgeMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Decodes the block position from the buffer and hands it to the private constructor.
        this(id, inventory, data.m_130135_());
    }

    private StarForgeMenu(int id, Inventory inventory, BlockPos pos) {
        // The client copy takes NOTHING_TO_SAVE and a fresh SimpleContainerData(29) where the
        // server constructor passes the machine's callback and readout.
        super(BlackTechMenus.STAR_FORGE.get(), id, inventory, inputAt(inventory, pos),
                outputAt(inventory, pos), NOTHING_TO_SAVE, new SimpleContainerData(29),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                BlackTechBlocks.STAR_FORGE.get());
        this.level = inventory.f_35978_.m_9236_();
    }

    private static IItemHandler inputAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        // Falls back to nothing() when no forge stands at the position, so the menu can still be
        // built.
        return entity instanceof StarForgeBlockEntity machine ? machine.input() : nothing();
    }

    private static IItemHandler outputAt(Inventory inventory, BlockPos pos) {
        BlockEntity entity = inventory.f_35978_.m_9236_().m_7702_(pos);
        return entity instanceof StarForgeBlockEntity machine ? machine.output() : nothing();
    }

    @Override
    public String machine() {
        return "star_forge";
    }

    @Override
    public String upperUnit() {
        return "immortal_spiritual_energy";
    }

    @Override
    public String lowerUnit() {
        return "forge_energy";
    }

    @Override
    public List<Component> recipeLines() {
        String ns = "teldavo_black_tech";
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("recipes." + ns + ".star_forge")
                .m_130940_(ChatFormatting.GOLD));
        List<StarForgeRecipe> recipes = StarForgeRecipe.all(level);
        // With no recipes the list is just the header and a none line.
        if (recipes.isEmpty()) {
            lines.add(Component.m_237115_("recipes." + ns + ".star_forge.none")
                    .m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        for (StarForgeRecipe recipe : recipes) {
            ItemStack[] treasures = recipe.ingredient().m_43908_();
            // Only the first matching item names the input, and an ingredient with no items shows
            // "?".
            Component treasure = treasures.length == 0 ? Component.m_237113_("?")
                    : treasures[0].m_41786_();
            ItemStack part = recipe.result();
            // Each recipe adds two lines: input count, input, result count and result, then a gray
            // cost line of forge power, immortal energy and the recipe's length in seconds.
            lines.add(Component.m_237110_("recipes." + ns + ".star_forge.line",
                    recipe.count(), treasure, part.m_41613_(), part.m_41786_()));
            lines.add(Component.m_237110_("recipes." + ns + ".star_forge.cost",
                    figure(recipe.fe()), figure(recipe.ise()),
                    figure(MachineRules.secondsLeft(recipe.ticks())))
                    .m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }

    @Override
    public ItemStack ghost() {
        // No slot means no preview.
        if (!hasSlot()) {
            return ItemStack.f_41583_;
        }
        // The preview is the result of the recipe for the item in the first slot of f_38839_, or
        // empty when that item has none.
        StarForgeRecipe recipe = StarForgeRecipe.forItem(level, f_38839_.get(0).m_7993_());
        return recipe == null ? ItemStack.f_41583_ : recipe.result();
    }
}
