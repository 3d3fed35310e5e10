/*
 * Registers six shield emitter blocks, tiers 0 to 5, each with a block item of the same id, and
 * one block entity type bound to all six. The static block fills EMITTERS before EMITTER_TYPE is
 * initialised, because that type's supplier turns the list into its block array. register must
 * then be called with the mod event bus so that the three deferred registers and the creative-tab
 * listener take effect.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Shield emitters: six tiers, each a block with its block item, sharing one block entity type.
 * Hardness and resistance grow with the tier, and a lit emitter gives off light.
 */
public final class BlackTechShields {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /**
     * Filled only by the static block below; it must be complete before the block entity type
     * supplier reads it.
     */
    public static final List<RegistryObject<Block>> EMITTERS = new ArrayList<>();

    /** One block per shield tier, named by {@link ShieldRules#blockName}. */
    static {
        // Tiers run 0 through 5 inclusive, and the number pair scales with (t + 1), so tier 0 gets
        // 5.0 and 6.0 and tier 5 gets 30.0 and 36.0.
        for (int tier = 0; tier <= 5; tier++) {
            // The lambdas below run later, at registration, so they capture this effectively final
            // copy instead of the changing loop variable.
            final int t = tier;
            String id = ShieldRules.blockName(t);
            // The light callback gives 10 when s.m_61143_ reports ShieldEmitterBlock.LIT as true,
            // and 0 otherwise.
            RegistryObject<Block> block = BLOCKS.register(id, () -> new ShieldEmitterBlock(t, BlockBehaviour.Properties
                    .m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(5.0f * (t + 1), 6.0f * (t + 1))
                    .m_60918_(SoundType.f_56743_)
                    .m_60999_()
                    .m_60953_(s -> s.m_61143_(ShieldEmitterBlock.LIT) ? 10 : 0)));
            // Handles are added in tier order, so index t of EMITTERS is tier t.
            EMITTERS.add(block);
            // The item supplier calls block.get(), which works because Forge fills the block
            // registry before the item registry. Rarity is UNCOMMON for tier 0, RARE for tier 1
            // and EPIC from tier 2 up.
            ITEMS.register(id, () -> new BlockItem(block.get(),
                    new Item.Properties().m_41497_(t >= 2 ? Rarity.EPIC : t == 1 ? Rarity.RARE : Rarity.UNCOMMON)));
        }
    }

    /** The block entity type shared by every emitter tier. */
    public static final RegistryObject<BlockEntityType<ShieldEmitterBlockEntity>> EMITTER_TYPE =
            TYPES.register("shield_emitter", () -> BlockEntityType.Builder
                    .m_155273_(ShieldEmitterBlockEntity::new,
                            EMITTERS.stream().map(RegistryObject::get).toArray(Block[]::new))
                    .m_58966_(null));

    /** Whether the emitter block entity type has been registered. */
    public static boolean registered() {
        // False until the block entity type registry event has filled EMITTER_TYPE.
        return EMITTER_TYPE.isPresent();
    }

    private BlackTechShields() {
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab, keyed by BlackTechBlocks.TAB, receives these items; events for
        // every other tab are ignored.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (var item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * Call once with the mod bus during mod construction; the registers act on registry events
     * only after this.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechShields::fillTab);
    }
}
