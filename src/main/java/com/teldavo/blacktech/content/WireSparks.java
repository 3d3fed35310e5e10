/*
 * Turns charge lost at a broken wire into particles and two sounds on the server, with loudness
 * following the spark count from WireRules. When WireRules allows a jolt, it also damages every
 * living thing in a small box around the broken block.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The sparks, sound and shock given off where a wire run breaks while it still holds charge.
 */
public final class WireSparks
{
	/** How close to the break something still gets jolted. */
	public static final double JOLT_REACH = 1.0D;

	private WireSparks()
	{
	}

	/** Sparks and sounds at a broken run, sized by the charge lost, and jolts anything close when enough was lost. */
	public static void broken(Level level, BlockPos at, long lost, long store)
	{
		// Clients and losses of zero or less give nothing, so callers may pass any level and loss.
		if (!(level instanceof ServerLevel server) || lost <= 0L)
		{
			return;
		}
		int count = WireRules.sparks(lost, store);
		server.m_8767_(ParticleTypes.f_175830_, at.m_123341_() + 0.5D, at.m_123342_() + 0.5D, at.m_123343_() + 0.5D,
			count, 0.3D, 0.3D, 0.3D, 0.1D);
		// Volume runs from 0.4 at no sparks to 1.0 at 40; for example, 20 sparks give 0.4 + 0.6 *
		// 0.5 = 0.7.
		float volume = 0.4F + 0.6F * count / 40.0F;
		server.m_5594_(null, at, SoundEvents.f_11784_, SoundSource.BLOCKS, 2.0F * volume, 1.4F);
		server.m_5594_(null, at, SoundEvents.f_12374_, SoundSource.BLOCKS, volume, 1.2F);
		if (!WireRules.jolts(lost, WireRules.joltCharge))
		{
			return;
		}
		// The block's box is grown by JOLT_REACH on every side, so it is three blocks wide at
		// reach 1.
		for (LivingEntity near : server.m_45976_(LivingEntity.class, new AABB(at).m_82400_(JOLT_REACH)))
		{
			near.m_6469_(server.m_269111_().m_269548_(), 10.0F);
		}
	}
}
