/*
 * Registers the dense-coal items, the compressed item, five graded coal-press blocks with their
 * items, a shared block-entity type and menu, and a grid of dense-stone blocks and items, all
 * through four deferred registers. Tier, grade and name rules come from DenseRules, and the lists
 * here are built in the same order so that indexes line up. Every entry is a lazy supplier, so
 * nothing is constructed until `register` has attached the registers to the mod bus and Forge
 * fires registration. `fillTab` then puts every item of this register into the mod's creative tab.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The dense ladder: dense coal, the compressed item, the coal presses and the dense stones, with the
 * registries they are registered in. */
public final class BlackTechDense {

   private BlackTechDense() {}

   /**
    * All four registers use the same namespace string, which `pressFigures` also uses to build its
    * tooltip keys.
    */
   public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
   public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
   public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
   public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

   /**
    * Static fields initialise in textual order, so this array and the registers must stay above
    * `DENSE_COAL` and `DENSE_STONES`, whose builders read them.
    */
   private static final Rarity[] RARITIES = {Rarity.COMMON, Rarity.UNCOMMON, Rarity.RARE, Rarity.EPIC};

   /** The dense coal, one item per tier, registered under {@link DenseRules#coalName}. Index-aligned with
    * {@link DenseRules#tiers}. */
   public static final List<RegistryObject<Item>> DENSE_COAL = denseCoal();

   /**
    * Walks `DenseRules.tiers()` in order, so list index i holds the i-th tier; `DenseRules.rarity`
    * must return 0..3 or the array lookup throws.
    */
   private static List<RegistryObject<Item>> denseCoal() {
      List<RegistryObject<Item>> out = new ArrayList<>();
      for (int tier : DenseRules.tiers()) {
         // The properties object is built once per tier outside the supplier and captured by it,
         // so each coal item gets its own.
         Item.Properties properties = new Item.Properties().m_41497_(RARITIES[DenseRules.rarity(tier)]);
         out.add(ITEMS.register(DenseRules.coalName(tier), () -> new DenseCoalItem(tier, properties)));
      }
      return Collections.unmodifiableList(out);
   }

   /** The compressed item. */
   public static final RegistryObject<Item> COMPRESSED = BlackTechDense.ITEMS.register("compressed",
           () -> new CompressedItem(
           new Item.Properties())
   );

   /** The registered coal at a tier, {@code null} outside the dense tiers. */
   public static RegistryObject<Item> coal(int tier) {
      // Maps a tier to its list index by subtracting 2, e.g. tier 2 gives index 0 and tier 5 gives
      // index 3; this holds only while the dense tiers start at 2 and run without gaps.
      return DenseRules.isDenseTier(tier) ? DENSE_COAL.get(tier - 2) : null;
   }

   /** The coal press block settings. */
   private static BlockBehaviour.Properties press() {
      // Builds a new settings object on every call, so each press block gets its own.
      return BlockBehaviour.Properties.m_284310_()
         .m_284180_(MapColor.f_283927_)
         .m_60913_(5.0F, 6.0F)
         .m_60918_(SoundType.f_56743_)
         .m_60999_()
         .m_60953_(FacingMachineBlock::light);
   }

   /** Uncommon at grade 3, rare from grade 4 up. */
   private static Item.Properties graded(int grade) {
      Item.Properties properties = new Item.Properties();

      // Grades 0 to 2 keep the default rarity; the two checks never both match.
      if (grade == 3) properties.m_41497_(Rarity.UNCOMMON);
      if (grade >= 4) properties.m_41497_(Rarity.RARE);

      return properties;
   }

   /** The figures written into a coal press tooltip. */
   private static void pressFigures(int grade, List<Component> tooltip) {
      // Every line is a translatable component with arguments, tinted gray; only the top tier and
      // the pace depend on the grade.
      String ns = "teldavo_black_tech";

      tooltip.add(Component.m_237110_("tooltip." + ns + ".coal_press.grid",
              new Object[]{37, 5, 5, 3})
              .m_130940_(ChatFormatting.GRAY));
      tooltip.add(Component.m_237110_("tooltip." + ns + ".coal_press.top", new Object[]{DenseRules.topTierAt(grade)})
              .m_130940_(ChatFormatting.GRAY));
      tooltip.add(Component.m_237110_("tooltip." + ns + ".coal_press.compresses", new Object[]{CompressRules.mark(10)})
              .m_130940_(ChatFormatting.GRAY));
      tooltip.add(Component.m_237110_("tooltip." + ns + ".coal_press.crafts", new Object[]{37})
              .m_130940_(ChatFormatting.GRAY));
      // The pace line shows the tick count as it is and passes the buffer through
      // `MachineMenu.figure` first.
      tooltip.add(Component.m_237110_("tooltip." + ns + ".coal_press.pace",
                      new Object[]{DenseRules.ticksAt(grade), MachineMenu.figure(DenseRules.bufferAt(grade))})
              .m_130940_(ChatFormatting.GRAY));
   }

   private static RegistryObject<Block> press(String name, int grade) {
      // The block and its item share one registry name, and the item's supplier reads
      // `block.get()`, so it only works once the block has been registered.
      RegistryObject<Block> block = BLOCKS.register(name, () -> new FacingMachineBlock(press(), CoalPressBlockEntity::new, grade));

      ITEMS.register(name, () -> new MachineItem(block.get(), graded(grade), BlackTechDense::pressFigures));

      return block;
   }

   /**
    * The grade passed here is also the press's index in `COAL_PRESSES`, from 0 for the basic press
    * up to 4.
    */
   public static final RegistryObject<Block> COAL_PRESS = press("coal_press", 0);
   public static final RegistryObject<Block> MID_COAL_PRESS = press("mid_coal_press", 1);
   public static final RegistryObject<Block> HIGH_COAL_PRESS = press("high_coal_press", 2);
   public static final RegistryObject<Block> SUPREME_COAL_PRESS = press("supreme_coal_press", 3);
   public static final RegistryObject<Block> IMMORTAL_COAL_PRESS = press("immortal_coal_press", 4);

   /** The coal presses, indexed by grade. */
   public static final List<RegistryObject<Block>> COAL_PRESSES = List.of(
      COAL_PRESS, MID_COAL_PRESS, HIGH_COAL_PRESS, SUPREME_COAL_PRESS, IMMORTAL_COAL_PRESS
   );

   /**
    * One block-entity type serves all five presses; its supplier calls `get()` on each press
    * block, so it must run after block registration.
    */
   public static final RegistryObject<BlockEntityType<CoalPressBlockEntity>> COAL_PRESS_TYPE = TYPES.register("coal_press",
           () -> BlockEntityType.Builder.m_155273_(CoalPressBlockEntity::new, COAL_PRESS.get(), MID_COAL_PRESS.get(), HIGH_COAL_PRESS.get(), SUPREME_COAL_PRESS.get(), IMMORTAL_COAL_PRESS.get())
                   .m_58966_(null)
   );
   /**
    * `IForgeMenuType.create` lets the client-side menu constructor receive the extra data the
    * server sends when the menu opens.
    */
   public static final RegistryObject<MenuType<CoalPressMenu>> COAL_PRESS_MENU = MENUS.register("coal_press",
           () -> IForgeMenuType.create(CoalPressMenu::new)
   );

   /** The dense-stone block settings. */
   private static BlockBehaviour.Properties denseStone() {
      // Unlike `press()`, these settings carry a different map colour and sound and set no light
      // function.
      return BlockBehaviour.Properties.m_284310_()
              .m_284180_(MapColor.f_283916_)
              .m_60913_(5.0F, 6.0F)
              .m_60918_(SoundType.f_154654_)
              .m_60999_();
   }

   /** The dense stones, one list per grade of {@link DenseRules#STONE_GRADES}, densities 1..6. Rarity rises
    * with the grade, capped at epic. */
   public static final List<List<RegistryObject<Item>>> DENSE_STONES = denseStones();

   /**
    * The outer index is the position in `STONE_GRADES`, and rarity comes from that index through
    * `out.size()`: grade 0 is common, 1 uncommon, 2 rare, and 3 or later is capped at epic.
    */
   private static List<List<RegistryObject<Item>>> denseStones() {
      List<List<RegistryObject<Item>>> out = new ArrayList<>();
      for (String grade : DenseRules.STONE_GRADES) {
         List<RegistryObject<Item>> densities = new ArrayList<>();
         for (int density = 1; density <= 6; density++) {
            String name = DenseRules.blockName(grade, density);
            // The lambda below needs an effectively-final copy of the loop counter.
            int finalDensity = density;
            RegistryObject<Block> block = BLOCKS.register(name, () -> new Block(denseStone()));
            Item.Properties properties = new Item.Properties().m_41497_(RARITIES[Math.min(RARITIES.length - 1, out.size())]);
            densities.add(ITEMS.register(name, () -> new DenseStoneItem(block.get(), grade, finalDensity, properties)));
         }
         // The inner list index is density minus 1, so density 1 sits at 0 and density 6 at 5.
         out.add(Collections.unmodifiableList(densities));
      }
      return Collections.unmodifiableList(out);
   }

   /** The registered dense block at a grade and density, {@code null} outside densities 1..6 or where the
    * grade is unknown. */
   public static RegistryObject<Item> stoneBlock(String grade, int density) {
      // The range check comes first so the `density - 1` lookup below cannot fall outside the
      // six-entry lists.
      if (density < 1 || density > 6) return null;

      for (int i = 0; i < DenseRules.STONE_GRADES.length; i++) {
         // This works because `denseStones` walked `STONE_GRADES` in the same order; a null grade
         // matches nothing and ends in null.
         if (DenseRules.STONE_GRADES[i].equals(grade)) return DENSE_STONES.get(i).get(density - 1);
      }

      return null;
   }

   /** Fills the mod tab; the compressed item joins it as one compressed stack. */
   private static void fillTab(BuildCreativeModeTabContentsEvent event) {
      // Events for every other tab are ignored.
      if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;

      for (RegistryObject<Item> item : BlackTechDense.ITEMS.getEntries()) {
         // The compressed item is never added plainly; the tab instead gets a stack built by
         // `CompressedItem.of` with count 1.
         if (item == COMPRESSED) {
            ItemStack shown = CompressedItem.of(new ItemStack(Items.f_42594_), 1);

            if (!shown.m_41619_()) event.m_246342_(shown);
         } else {
            event.accept(item);
         }
      }
   }

   /**
    * This must run once during mod construction, before registration events fire; until then every
    * `RegistryObject` here stays unresolved.
    */
   public static void register(IEventBus modBus) {
      BLOCKS.register(modBus);
      ITEMS.register(modBus);
      TYPES.register(modBus);
      MENUS.register(modBus);
      modBus.addListener(BlackTechDense::fillTab);
   }
}
