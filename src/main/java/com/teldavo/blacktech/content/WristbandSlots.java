/*
 * Finds the first stack on a player that matches a predicate, scanning the two inventory lists and
 * then, when Curios is loaded, its slots through reflected API methods. The three methods are
 * resolved once under the looked flag and shared by every later call. Any reflective or linkage
 * failure clears inventoryOf, and because looked stays true, every later Curios lookup returns
 * f_41583_ at the null check without trying again.
 */
package com.teldavo.blacktech.content;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

/**
 * Reaches Curios through reflection so that it stays an optional dependency.
 */
public final class WristbandSlots {
    private static final String CURIOS = "curios";
    /**
     * Set before the lookups run, so a lookup that throws is never retried.
     */
    private static boolean looked;
    private static Method inventoryOf;
    private static Method firstCurio;
    private static Method stackOf;

    private WristbandSlots() {
    }

    /** The first matching item in the main inventory, then the armour, then the Curios slots. */
    public static ItemStack find(Player player, Predicate<ItemStack> matches) {
        if (player == null) return ItemStack.f_41583_;
        // f_35974_ is scanned before f_35976_, so a match in the first list wins.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (matches.test(stack)) return stack;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (matches.test(stack)) return stack;
        }
        return worn(player, matches);
    }

    private static ItemStack worn(Player player, Predicate<ItemStack> matches) {
        if (!ModList.get().isLoaded(CURIOS)) return ItemStack.f_41583_;
        try {
            if (!looked) {
                looked = true;
                inventoryOf = Class.forName("top.theillusivec4.curios.api.CuriosApi")
                        .getMethod("getCuriosInventory", LivingEntity.class);
                firstCurio = Class.forName("top.theillusivec4.curios.api.type.capability"
                        + ".ICuriosItemHandler").getMethod("findFirstCurio", Predicate.class);
                stackOf = Class.forName("top.theillusivec4.curios.api.SlotResult").getMethod("stack");
            }
            if (inventoryOf == null || firstCurio == null || stackOf == null) return ItemStack.f_41583_;
            @SuppressWarnings("unchecked")
            Optional<?> handler = ((LazyOptional<Object>) inventoryOf.invoke(null, player)).resolve();
            if (handler.isEmpty()) return ItemStack.f_41583_;
            // findFirstCurio yields an optional slot result, and its stack is read through the
            // reflected stack() method.
            Optional<?> found = (Optional<?>) firstCurio.invoke(handler.get(), matches);
            return found.isPresent() ? (ItemStack) stackOf.invoke(found.get()) : ItemStack.f_41583_;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError moved) {
            // If the Curios API does not match, stop using it.
            inventoryOf = null;
            return ItemStack.f_41583_;
        }
    }
}
