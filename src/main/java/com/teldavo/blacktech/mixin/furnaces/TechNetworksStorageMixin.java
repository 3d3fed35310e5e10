/*
 * Appends the handlers from FurnaceStorage.offered to whatever TechNetworks.storage returns for a
 * level, input position and player. It runs after the original method returns. Unlike the
 * formation-core hook, no formation check is made here, so the decision rests entirely with
 * FurnaceStorage.offered.
 */
package com.teldavo.blacktech.mixin.furnaces;

import com.teldavo.blacktech.content.FurnaceStorage;
import com.teldavo.cultivation.technology.TechNetworks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 储物法阵入库 · {@link TechNetworks#storage} RETURN 注入。
 *
 * <p>把 {@link FurnaceStorage} 提供的句柄追加到原返回值之后。</p>
 */
@Mixin(value = TechNetworks.class, remap = false)
public abstract class TechNetworksStorageMixin {

    @Inject(method = "storage", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void blacktech$offerStores(ServerLevel level, BlockPos input, Player user,
                                              CallbackInfoReturnable<List<IItemHandler>> cir) {
        List<IItemHandler> result = cir.getReturnValue();
        // An empty list means there is nothing to add, so the original return value passes through
        // unchanged, null included.
        List<IItemHandler> fur = FurnaceStorage.offered(level, input, user, result);
        if (fur.isEmpty()) {
            return;
        }
        // The original handlers stay first and the furnace handlers follow. A new list avoids
        // changing the one the original method returned.
        List<IItemHandler> merged = new ArrayList<>(result == null ? List.of() : result);
        merged.addAll(fur);
        cir.setReturnValue(merged);
    }
}
