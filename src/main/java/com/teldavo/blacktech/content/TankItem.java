/*
 * Item form of a DynamicTankBlock, copying the block's kind and grade when built. Its tooltip
 * shows the grade-scaled capacity and rate, the accepted kind and the join amount. If the stack
 * carries saved block-entity data, it also shows the fluid held and how much.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 方块罐的物品。tooltip 写明罐能放多大、流多快、接什么, 若带液体则写装的是什么。
 */
public class TankItem extends BlockItem {
	private final int kind;
	private final int grade;

	public TankItem(DynamicTankBlock block, Item.Properties properties) {
		super(block, properties);
		this.kind = block.kind();
		this.grade = block.grade();
	}

	/** 本级容量。 */
	public long capacity() {
		// Uses the same 100000 base as the other grade-scaled stores, so higher grades list larger
		// capacities.
		return MachineGrades.store(100000L, grade);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		super.m_7373_(stack, level, tooltip, flag);
		String id = "teldavo_black_tech";
		tooltip.add(Component.m_237110_("tooltip." + id + ".tank.holds",
						MachineMenu.figure(capacity()), MachineMenu.figure(MachineGrades.speed(1000L, grade)))
				.m_130940_(ChatFormatting.GRAY));
		// kind must be a valid index into TankRules.KINDS, since it picks the translation key
		// suffix.
		tooltip.add(Component.m_237115_("tooltip." + id + ".tank.takes." + TankRules.KINDS.get(kind))
				.m_130940_(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.m_237110_("tooltip." + id + ".tank.joins", MachineMenu.figure(1000L))
				.m_130940_(ChatFormatting.DARK_GRAY));
		// 物品上带的方块实体数据: 有液体就写出来
		CompoundTag nbt = BlockItem.m_186336_(stack);
		// Stacks without saved block-entity data show only the three general lines.
		if (nbt == null) return;
		// A null id is handled and leads to no contents line.
		ResourceLocation fluidId = ResourceLocation.m_135820_(nbt.m_128461_("Fluid"));
		Fluid fluid = fluidId == null ? null : ForgeRegistries.FLUIDS.getValue(fluidId);
		long amount = nbt.m_128454_("Amount");
		// Shows contents only for a registered fluid other than f_76191_ with a positive amount. A
		// zero amount or a missing fluid prints nothing.
		if (fluid != null && fluid != Fluids.f_76191_ && amount > 0) {
			tooltip.add(Component.m_237110_("tooltip." + id + ".tank.carries",
							MachineMenu.figure(amount), new FluidStack(fluid, 1).getDisplayName())
					.m_130940_(ChatFormatting.GOLD));
		}
	}
}
