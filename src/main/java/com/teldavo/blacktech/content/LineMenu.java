/*
 * Serves one line machine's screen on both sides. On the server it is built straight from the
 * machine's block entity, taking its racks, save hook, readout and target data. On the client it
 * is rebuilt from the block position read off the buffer: it finds the racks through the block
 * entity in the client's level and starts with empty data holders of thirty and seven slots.
 * Everything shown to the player is worked out on demand from those holders and from the level's
 * recipes for the menu's kind. That covers the status line, the target button's line, tip and
 * ghost, and the recipe panel, so nothing is cached between calls.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * A line machine's open form. The power bar and the progress bar read the machine's own counters, and the target
 * button reads {@link LineMachineBlockEntity#targetData the machine's target data}: the chosen recipe, how many
 * recipes can be chosen, whether the target key is live, and how much of each part is held.
 */
public class LineMenu extends MachineMenu {
    /**
     * Server-side entry: the block entity is passed through as the last argument, so a press of
     * the target button on this side reaches the machine.
     */
    public LineMenu(final String kind, final int container, final Inventory inventory, final LineMachineBlockEntity be) {
        this(kind, container, inventory, be.input(), be.output(), be::m_6596_, be.readout(), be.targetData(),
                ContainerLevelAccess.m_39289_(be.m_58904_(), be.m_58899_()), be.m_58900_().m_60734_(), be);
    }

    /** The client's side, opened at the position the server sent. */
    public LineMenu(final String kind, final int container, final Inventory inventory, final FriendlyByteBuf buf) {
        // The position must be the first thing in the buffer, since it is read here before
        // anything else.
        this(kind, container, inventory, buf.m_130135_());
    }

    private LineMenu(final String kind, final int container, final Inventory inventory, final BlockPos pos) {
        // The seven target slots fit the layout the getters below read: the chosen recipe, the
        // recipe count, the key flag, then one held count for each of up to LineRules.MOST_PARTS
        // parts (3 + 4 = 7). The machine is null here, so the button handler changes nothing on
        // this side.
        this(kind, container, inventory, inputAt(inventory, pos), outputAt(inventory, pos), NOTHING_TO_SAVE,
                new SimpleContainerData(30), new SimpleContainerData(7),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_(), null);
    }

    private static IItemHandler inputAt(final Inventory inventory, final BlockPos pos) {
        // Looks the block entity up in the player's own level; if it is missing or of another
        // type, the menu still opens, backed by nothing() rather than failing.
        final BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        return be instanceof LineMachineBlockEntity line ? line.input() : nothing();
    }

    private static IItemHandler outputAt(final Inventory inventory, final BlockPos pos) {
        final BlockEntity be = inventory.f_35978_.m_9236_().m_7702_(pos);
        return be instanceof LineMachineBlockEntity line ? line.output() : nothing();
    }

    /**
     * @param be the opening side's own machine, or null on the client.
     */
    private LineMenu(final String kind, final int container, final Inventory inventory, final IItemHandler input,
                     final IItemHandler output, final Runnable changed, final ContainerData data,
                     final ContainerData targets, final ContainerLevelAccess access, final Block block,
                     final LineMachineBlockEntity be) {
        // The kind also picks the registered menu type through BlackTechLines.menu.
        super(BlackTechLines.menu(kind), container, inventory, input, output, changed, data, access, block);
        this.kind = kind;
        // The same holder passed to super as data, kept so told() can read it.
        this.numbers = data;
        this.targets = targets;
        this.machine = be;
        // Kept so recipes() can look up the kind's recipes again each time they are needed.
        this.level = inventory.f_35978_.m_9236_();
        // Only the target data is registered here; the numbers holder was handed to super.
        m_38884_(targets);
    }

    private final String kind;
    private final ContainerData numbers;
    private final ContainerData targets;
    private final LineMachineBlockEntity machine;
    private final Level level;

    /** The button id that turns the machine to its next target. */
    public static final int TARGET_BUTTON = 13;

    @Override
    public String machine() {
        return kind;
    }

    @Override
    public String upperUnit() {
        return "forge_energy";
    }

    @Override
    public String lowerUnit() {
        return "progress";
    }

    /**
     * Index 24 of the numbers holder carries the status the machine reported; status() and
     * statusLine() both read it.
     */
    public final int told() {
        return numbers.m_6413_(24);
    }

    // ---------------------------------------------------------------------------------------- the truth

    @Override
    public int status() {
        // Line statuses are turned into lamp numbers by LineRules.lampStatus; any result outside
        // STATUS_WORDS falls back to lamp 0, so an unexpected status never indexes past that
        // table.
        final int lit = LineRules.lampStatus(told());
        return lit >= 0 && lit < STATUS_WORDS.length ? lit : 0;
    }

    @Override
    public Component statusLine() {
        // A status outside the line's range has no word, and the generic form's line is shown
        // instead; for a line status such as 703 the key ends in line_no_power and takes
        // figure(number(4)) and figure(number(5)) as its arguments.
        final String word = LineRules.statusWord(told());
        if (word == null) {
            return super.statusLine();
        }
        return Component.m_237110_("status." + "teldavo_black_tech" + "." + word, figure(number(4)),
                figure(number(5)));
    }

    /** Only the target button listens; everything else is the generic form's business. */
    @Override
    public boolean m_6366_(final Player player, final int id) {
        // The press is claimed even on the client, where machine is null, so the generic handler
        // never sees this id.
        if (id == TARGET_BUTTON) {
            if (machine != null) machine.nextTarget(player);
            return true;
        }
        return super.m_6366_(player, id);
    }

    // ----------------------------------------------------------------------------------------- the advice

    /** The recipes this machine's kind knows, in id order. */
    private List<LineRecipe> recipes() {
        // Fetched afresh on every call, so the position stored at target index 0 always counts
        // into the current id-sorted list of this kind's recipes.
        return LineRecipe.of(level, kind);
    }

    /** The chosen recipe, or null when the chosen number is not on the list. */
    public LineRecipe target() {
        final int choice = targets.m_6413_(0);
        final List<LineRecipe> all = recipes();
        // An out-of-range choice, such as -1 or 5 with three recipes, gives null instead of
        // throwing.
        return choice >= 0 && choice < all.size() ? all.get(choice) : null;
    }

    /** Whether the target key is live. */
    public boolean keyLive() {
        // Any nonzero value at target index 2 counts as live.
        return targets.m_6413_(2) != 0;
    }

    /** The goal's line on the target button. */
    public Component targetLine() {
        final LineRecipe recipe = target();
        if (recipe == null) {
            return Component.m_237115_("line." + "teldavo_black_tech" + ".target.none");
        }
        // Names the result only; its count appears in the tip, not on the button.
        return Component.m_237110_("line." + "teldavo_black_tech" + ".target", recipe.result().m_41786_());
    }

    /** The button's tip: the goal, its parts and how much of each is held, and whether the target can be turned. */
    public Component targetTip() {
        final String at = "line." + "teldavo_black_tech";
        final LineRecipe recipe = target();
        final List<Component> lines = new ArrayList<>();
        if (recipe == null) {
            lines.add(Component.m_237115_(at + ".tip.none"));
        } else {
            final ItemStack made = recipe.result();
            lines.add(Component.m_237110_(at + ".tip.makes", made.m_41613_(), made.m_41786_()));
            // Held counts start at target index 3, one per part in part order, so part i pairs
            // with index 3 + i; four parts use indices 3 to 6, the last of the seven slots.
            for (int i = 0; i < recipe.parts().size(); i++) {
                final LineRecipe.Part part = recipe.parts().get(i);
                // The first of the alternatives names the part.
                final ItemStack[] shapes = part.ingredient().m_43908_();
                // An ingredient that lists no stacks is shown as a question mark.
                final Component name = shapes.length > 0 ? shapes[0].m_41786_() : Component.m_237113_("?");
                lines.add(Component.m_237110_(at + ".tip.part", figure(targets.m_6413_(3 + i)),
                        figure(part.count()), name));
            }
        }
        // How many recipes the target can be turned between.
        final int making = targets.m_6413_(1);
        // A live key shows how many recipes it turns between; a locked key is mentioned only when
        // there is more than one recipe, so a single-recipe machine with its key off adds no last
        // line.
        if (keyLive()) {
            lines.add(Component.m_237110_(at + ".tip.press", figure(making)));
        } else if (making > 1) {
            lines.add(Component.m_237115_(at + ".tip.locked"));
        }

        // Joins the lines with one newline between each pair, so three lines give line, newline,
        // line, newline, line, with no trailing break; each step appends to a copy of the tip
        // built so far.
        Component tip = Component.m_237119_();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) tip = tip.m_6881_().m_130946_("\n");
            tip = tip.m_6881_().m_7220_(lines.get(i));
        }
        return tip;
    }

    // ---------------------------------------------------------------------------------------- the ghost on the button's face

    @Override
    public ItemStack ghost() {
        final LineRecipe recipe = target();
        // With no valid target the button face shows an empty stack.
        return recipe == null ? ItemStack.f_41583_ : recipe.result();
    }

    // -------------------------------------------------------------------------------------------- the list

    /**
     * The panel's lines: a header, up to {@link #RECIPE_LINES} recipes named by their first part, and a count of the
     * rest. Only the first of each first part's accepted stacks is named.
     */
    @Override
    public List<Component> recipeLines() {
        final String at = "line." + "teldavo_black_tech";
        final List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_(at + ".recipes").m_130940_(net.minecraft.ChatFormatting.GOLD));

        int shown = 0;
        for (final LineRecipe recipe : recipes()) {
            // Stops after RECIPE_LINES names: with 13 recipes that is the header, 10 recipe lines,
            // and a closing count of 3.
            if (shown >= RECIPE_LINES) break;
            // The first part is read without a check; the JSON reader never builds a recipe with
            // no parts.
            final ItemStack[] shapes = recipe.parts().get(0).ingredient().m_43908_();
            final Component from = shapes.length > 0 ? shapes[0].m_41786_() : Component.m_237113_("?");
            lines.add(Component.m_237110_(at + ".recipe", figure(recipe.parts().get(0).count()), from,
                            figure(recipe.result().m_41613_()), recipe.result().m_41786_())
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
            shown++;
        }
        // The list is fetched again for its full size, and the shown count is subtracted from it
        // to give the remainder.
        final int left = recipes().size() - shown;
        if (left > 0) {
            lines.add(Component.m_237110_(at + ".recipes.more", figure(left)).m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** How many recipes are named before the rest are counted instead of listed. */
    static final int RECIPE_LINES = 10;
}
