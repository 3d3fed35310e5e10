/*
 * Right-clicking with the item on the server surveys the area around the player's feet and reports
 * the results in chat. It counts containers and spawners among the block entities of loaded chunks
 * that fall inside the SensorRules sweep. It counts air blocks up to 40 below across a 21 by 21
 * area, and lists named structures at sampled depths. The nearest container or spawner is given as
 * a compass direction and a height difference, never as coordinates. The client returns at once
 * and only the server path applies the 40-tick cooldown.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * <p>地探仪</p>
 *
 * <p>用它扫一圈脚下：周围有多少容器、多少刷怪笼、最近的在哪个方向，脚下有没有地下建筑，底下有多少空腔</p>
 */
public class GroundRadarItem extends Item {

    public GroundRadarItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client does nothing, and both sides hand back the same stack.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (level instanceof ServerLevel server) {
            sweep(server, player);
        }
        // 冷却两秒
        player.m_36335_().m_41524_(this, 40);
        return InteractionResultHolder.m_19090_(stack);
    }

    /** 扫一遍：容器在哪儿、刷怪笼在哪儿、地底下有多空 */
    static void sweep(ServerLevel server, Player player) {
        String ns = "teldavo_black_tech";
        BlockPos feet = player.m_20183_();
        // 记下最近一个的位置——按方位和高度差报，不报坐标
        int stores = 0;
        int spawners = 0;
        BlockPos nearestStore = null;
        BlockPos nearestSpawner = null;

        // 只扫已加载的区块
        int r = 10;
        // Subtraction binds before the shift, so the range is (x - 10) >> 4 to (x + 10) >> 4. For
        // x = 5 this gives chunks -1 to 0.
        for (int cx = feet.m_123341_() - r >> 4; cx <= feet.m_123341_() + r >> 4; cx++) {
            for (int cz = feet.m_123343_() - r >> 4; cz <= feet.m_123343_() + r >> 4; cz++) {
                if (!server.m_7232_(cx, cz)) {
                    continue;
                }
                LevelChunk chunk = server.m_6325_(cx, cz);
                for (BlockEntity entity : chunk.m_62954_().values()) {
                    BlockPos at = entity.m_58899_();
                    // The chunk range is coarser than the sweep; SensorRules.inSweep decides by
                    // offset from the feet.
                    if (!SensorRules.inSweep(at.m_123341_() - feet.m_123341_(),
                            at.m_123342_() - feet.m_123342_(),
                            at.m_123343_() - feet.m_123343_())) {
                        continue;
                    }
                    // Each block entity counts as a spawner or a container, never both.
                    if (entity instanceof SpawnerBlockEntity) {
                        spawners++;
                        // Distances are compared squared; the strict comparison keeps the first
                        // one found among ties.
                        if (nearestSpawner == null || at.m_123331_(feet) < nearestSpawner.m_123331_(feet)) {
                            nearestSpawner = at;
                        }
                    } else if (entity instanceof BaseContainerBlockEntity) {
                        stores++;
                        if (nearestStore == null || at.m_123331_(feet) < nearestStore.m_123331_(feet)) {
                            nearestStore = at;
                        }
                    }
                }
            }
        }

        // 地下的空腔——从脚下往下数空气格
        int hollow = 0;
        int deepest = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // The column is checked at feet height first, so columns that are not loaded are
                // skipped whole.
                at.m_122178_(feet.m_123341_() + dx, feet.m_123342_(), feet.m_123343_() + dz);
                if (!server.m_46749_(at)) {
                    continue;
                }
                for (int dy = -1; dy >= -40; dy--) {
                    at.m_142448_(feet.m_123342_() + dy);
                    // The scan stops at the world's bottom even if fewer than 40 blocks were
                    // checked.
                    if (at.m_123342_() < server.m_141937_()) {
                        break;
                    }
                    // `deepest` is the depth of the lowest air found. For example, air at dy -3
                    // and -7 gives hollow 2 and deepest 7.
                    if (SensorRules.inSweep(dx, dy, dz) && server.m_8055_(at).m_60795_()) {
                        hollow++;
                        deepest = Math.max(deepest, -dy);
                    }
                }
            }
        }

        // The radius 10 and depth 40 shown here are literals that must match the loop bounds above
        // and the tooltip.
        say(player, Component.m_237110_("message." + ns + ".ground_radar.sweep",
                MachineMenu.figure(10L), MachineMenu.figure(40L))
                .m_130940_(ChatFormatting.AQUA));
        say(player, found(ns, "stores", stores, nearestStore, feet));
        say(player, found(ns, "spawners", spawners, nearestSpawner, feet));
        say(player, (hollow == 0
                ? Component.m_237115_("message." + ns + ".ground_radar.solid")
                : Component.m_237110_("message." + ns + ".ground_radar.hollow",
                        MachineMenu.figure(hollow), MachineMenu.figure(deepest)))
                .m_130940_(ChatFormatting.GRAY));
        // 脚下的地下建筑只报名字
        Set<String> structures = structures(server, feet);
        if (!structures.isEmpty()) {
            say(player, Component.m_237110_("message." + ns + ".ground_radar.structure",
                    String.join(", ", structures)).m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * Returns the "none" line when nothing was found. Otherwise the compass index comes from the
     * horizontal offset, and the height is feet minus nearest, so feet at 64 and a chest at 60
     * reports 4.
     */
    private static Component found(String ns, String kind, int count, BlockPos nearest, BlockPos feet) {
        if (count == 0 || nearest == null) {
            return Component.m_237115_("message." + ns + ".ground_radar." + kind + ".none")
                    .m_130940_(ChatFormatting.GRAY);
        }
        int dx = nearest.m_123341_() - feet.m_123341_();
        int dz = nearest.m_123343_() - feet.m_123343_();
        Component point = Component.m_237115_(
                "sensor." + ns + ".compass." + SensorRules.COMPASS[SensorRules.compass(dx, dz)]);
        return Component.m_237110_("message." + ns + ".ground_radar." + kind,
                        MachineMenu.figure(count),
                        MachineMenu.figure(feet.m_123342_() - nearest.m_123342_()),
                        point)
                .m_130940_(ChatFormatting.GRAY);
    }

    /** 脚下这几格有没有地下建筑——拿名字，不拿位置 */
    private static Set<String> structures(ServerLevel server, BlockPos feet) {
        // The TreeSet removes duplicate names across the sampled depths and sorts them.
        Set<String> names = new TreeSet<>();
        Registry<Structure> registry = server.m_9598_().m_175515_(Registries.f_256944_);
        // Checks depths 0, 10, 20, 30 and 40, stopping at the first one below the world bottom or
        // not loaded.
        for (int down = 0; down <= 40; down += 10) {
            BlockPos at = feet.m_6625_(down);
            if (at.m_123342_() < server.m_141937_() || !server.m_46749_(at)) {
                break;
            }
            for (Structure structure : server.m_215010_().m_220522_(at).keySet()) {
                StructureStart start = server.m_215010_().m_220524_(at, structure);
                // Only starts that exist and pass their own check are named.
                if (start != null && start.m_73603_()) {
                    ResourceLocation id = registry.m_7981_(structure);
                    if (id != null) {
                        // Only the path part is kept, so the same path under two namespaces shows
                        // once.
                        names.add(SensorRules.structureName(id.m_135815_()));
                    }
                }
            }
        }
        return names;
    }

    private static void say(Player player, Component line) {
        // 不进动作栏
        player.m_5661_(line, false);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        // The tooltip repeats the literal 10 and 40 used by the sweep.
        lines.add(Component.m_237110_("tooltip." + ns + ".ground_radar.use",
                MachineMenu.figure(10L), MachineMenu.figure(40L)).m_130940_(ChatFormatting.GRAY));
    }
}
