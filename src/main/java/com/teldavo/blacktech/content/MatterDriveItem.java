/*
 * Makes a drive item whose Matter is a vector of BigInteger amounts kept in the stack's tag under
 * "Matter", encoded and decoded through MatterVesselBlockEntity. held and hold are the only way in
 * and out: hold stores only a positive total, and otherwise removes the key and drops the whole
 * tag once it is left empty. Both the glint and the tooltip call held() again each time, and the
 * tooltip also uses the size tier to report capacity.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

// A drive item that holds atoms of Matter.
// - stores one dense Matter vector in its tag
// - glints while non-empty
// - tooltip shows size, use and the largest elements
public class MatterDriveItem extends Item {
   public static final String TAG_MATTER = "Matter";
   private static final int NAMED = 3;
   private static final int ONE = 1;

   private final int size;

   public MatterDriveItem(int size, Item.Properties props) {
      super(props.m_41487_(ONE));
      // The size is clamped to a valid index of MatterRules.DRIVE_BYTES; with a 4-entry table, -2
      // becomes 0 and 9 becomes 3.
      this.size = Math.max(0, Math.min(MatterRules.DRIVE_BYTES.length - 1, size));
   }

   public int size() {
      return this.size;
   }

   public BigInteger capacity() {
      return MatterRules.driveAtoms(this.size);
   }

   public static BigInteger[] held(ItemStack stack) {
      // A null stack, a stack with no tag, or a tag without the key all give MatterRules.none().
      CompoundTag tag = stack == null ? null : stack.m_41783_();
      return tag != null && tag.m_128441_(TAG_MATTER)
            ? MatterVesselBlockEntity.read(tag.m_128469_(TAG_MATTER))
            : MatterRules.none();
   }

   public static void hold(ItemStack stack, BigInteger[] vector) {
      // Only a positive total is written; a total of zero or less clears the key instead, so a
      // vector summing to 0 leaves no Matter tag.
      if (MatterRules.total(vector).signum() > 0) {
         stack.m_41784_().m_128365_(TAG_MATTER, MatterVesselBlockEntity.write(vector));
         return;
      }
      if (stack.m_41783_() != null) {
         stack.m_41749_(TAG_MATTER);
         // The tag is fetched again after the removal and dropped only if nothing else is left in
         // it, so other data on the stack survives.
         if (stack.m_41783_() != null && stack.m_41783_().m_128456_()) {
            stack.m_41751_(null);
         }
      }
   }

   @Override
   public boolean m_5812_(ItemStack stack) {
      // Glints whenever the drive holds a positive total, and otherwise whenever Item's own check
      // says so.
      return MatterRules.total(held(stack)).signum() > 0 || super.m_5812_(stack);
   }

   @Override
   public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
      super.m_7373_(stack, level, tooltip, flag);
      String ns = "teldavo_black_tech";
      BigInteger[] amounts = held(stack);
      BigInteger total = MatterRules.total(amounts);
      // The size line always shows the byte space of the full capacity, whether or not the drive
      // is empty.
      tooltip.add(Component.m_237110_("tooltip." + ns + ".atomic_matter_drive.size",
                  new Object[]{MatterRules.written(MatterRules.bytesSpace(this.capacity()))})
            .m_130940_(ChatFormatting.GRAY));
      if (total.signum() <= 0) {
         tooltip.add(Component.m_237115_("tooltip." + ns + ".atomic_matter_drive.empty")
               .m_130940_(ChatFormatting.DARK_GRAY));
      } else {
         tooltip.add(Component.m_237110_("tooltip." + ns + ".atomic_matter_drive.use",
                     new Object[]{MatterRules.written(MatterRules.bytesUsed(total)), DenseRules.compact(total)})
               .m_130940_(ChatFormatting.GOLD));
         // Names at most NAMED (3) of the largest elements, each by its symbol, its translated
         // name and its compact amount.
         for (int element : MatterRules.largest(amounts, NAMED)) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".matter.element",
                  new Object[]{MatterRules.ELEMENTS[element],
                  Component.m_237115_("element." + ns + "." + MatterRules.ELEMENT_WORDS[element]),
                  DenseRules.compact(amounts[element])})
                  .m_130940_(ChatFormatting.DARK_GRAY));
         }
      }
      tooltip.add(Component.m_237115_("tooltip." + ns + ".atomic_matter_drive.how")
            .m_130940_(ChatFormatting.DARK_GRAY));
   }
}
