/*
 * Extends the item-handler list that StorageNetwork.linkedHandlers returns for a formation core.
 * After the original method finishes, the handlers from FurnaceStorage.offeredToArray are
 * appended, but only when the core's block entity has an active STORAGE formation.
 */
package com.teldavo.blacktech.mixin.furnaces;

import com.teldavo.blacktech.content.FurnaceStorage;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 储物法阵入库 · {@link StorageNetwork#linkedHandlers} RETURN 注入。
 *
 * <p>本核心为已激活的 STORAGE 法阵时，把 {@link FurnaceStorage} 提供的句柄并入结果。</p>
 */
@Mixin(value = StorageNetwork.class, remap = false)
public abstract class StorageNetworkLinkedMixin {

    /**
     * require = 0 lets loading go on without error if the target method is not found. cancellable
     * is needed so that setReturnValue can replace the result.
     */
    @Inject(method = "linkedHandlers", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void blacktech$offerStores(ServerLevel level, BlockPos core, FormationCorePlateBlockEntity self,
                                              CallbackInfoReturnable<List<IItemHandler>> cir) {
        // A null core entity, or one without an active STORAGE formation, leaves the original list
        // untouched.
        if (self == null || !self.hasActiveFormation(FormationType.STORAGE)) {
            return;
        }
        List<IItemHandler> result = cir.getReturnValue();
        // The original list is passed along too. If the answer is empty, the return value stays as
        // it was.
        List<IItemHandler> fur = FurnaceStorage.offeredToArray(level, core, self, result);
        if (fur.isEmpty()) {
            return;
        }
        // A new ArrayList is built instead of changing the returned list, and a null original
        // counts as empty. For example, null plus two furnace handlers gives a list of two.
        List<IItemHandler> merged = new ArrayList<>(result == null ? List.of() : result);
        merged.addAll(fur);
        cir.setReturnValue(merged);
    }
}
