/*
 * Caches the Sumeru recipe a crafting grid matches, so repeated questions about the grid do not
 * search the recipes again. Both answers, the exact match and the recipe begun, come from one
 * reading taken in readNow. The owner must call changed() whenever the grid's contents change;
 * otherwise the cached answers stay stale until the level's recipe manager becomes a different
 * object.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;

/**
 * Keeps the recipe a Sumeru grid matches, reading it again only after
 * {@link #changed()} or when the level's recipe manager is a different one.
 */
public final class SumeruCrafting {

    /** Whether a stack can be laid in the grid: any non-empty stack. */
    public static boolean layable(ItemStack stack) {
        // Null and empty stacks can't be laid.
        return stack != null && !stack.m_41619_();
    }

    /** The last reading, and whether it is still current. */
    private SumeruRecipe matched;
    /**
     * Equals matched whenever there is an exact match; otherwise it holds the recipe the grid has
     * been begun for.
     */
    private SumeruRecipe begun;
    /**
     * False until the first reading, and again after each call to changed().
     */
    private boolean read;
    /** The recipe manager the last reading was taken against. */
    private Object readAgainst;

    /**
     * Marks the grid as changed, so the next question reads it again.
     */
    public void changed() {
        read = false;
    }

    /** The recipe the grid matches exactly, or {@code null}. */
    public SumeruRecipe matched(Level level, IItemHandler grid) {
        readNow(level, grid);
        return matched;
    }

    /**
     * The exact match if there is one, otherwise the recipe the grid has been
     * begun for, or {@code null}.
     */
    public SumeruRecipe begun(Level level, IItemHandler grid) {
        readNow(level, grid);
        return begun;
    }

    /** Reads the grid unless the last reading is current for this recipe manager. */
    private void readNow(Level level, IItemHandler grid) {
        // Without a level there is no recipe manager and nothing matches.
        Object recipes = level == null ? null : level.m_7465_();
        // A null level counts as a null manager, so repeated calls without a level stay cached
        // once read.
        if (read && recipes == readAgainst) {
            return;
        }
        matched = recipes == null ? null : SumeruRecipe.matching(level, grid);
        // The begun search runs only when no exact match exists.
        begun = matched != null ? matched
                : recipes == null ? null : SumeruRecipe.begunIn(level, grid);
        read = true;
        readAgainst = recipes;
    }
}
