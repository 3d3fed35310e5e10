/*
 * An entity a player rides while sitting over a cultivation chamber block. at positions a new seat
 * so the rider rests just under the cushion top, and chamber() reads the chamber block back
 * through SeatEntity's cushionPosition. On the server the seat discards itself once no one rides
 * it, and it also ejects its rider and discards itself once the block entity at the chamber is no
 * longer a CultivationChamberBlockEntity. When a rider gets off, it is placed beside the block
 * above the chamber.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.entity.SeatEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
The seat a player sits on over a cultivation chamber. It removes
itself when nobody rides it, and drops its rider when the chamber is
gone.
*/
public class ChamberSeat extends SeatEntity {

    public ChamberSeat(EntityType<? extends ChamberSeat> type, Level level) {
        super(type, level);
    }

    /** Height of the cushion top above the chamber block. */
    public static final double CUSHION_TOP = 1.0;
    /** How far under the cushion top the sitter rests. */
    public static final double SITTER_UNDER_TOP = 0.125;
    /** The mount offset of the sitter above the seat. */
    public static final double SITTER_ABOVE_SEAT = 0.625;

    /** A seat over the chamber, placed so its rider rests on the cushion. */
    public static ChamberSeat at(Level level, BlockPos chamber) {
        ChamberSeat seat = new ChamberSeat(BlackTechChamber.SEAT.get(), level);
        // Centred on the block. The height works out to y + 1.0 - 0.125 - 0.625 = y + 0.25, and
        // with the 0.625 mount offset the rider sits at y + 0.875, which is 0.125 under the
        // cushion top.
        seat.m_6034_(
                chamber.m_123341_() + 0.5,
                chamber.m_123342_() + CUSHION_TOP - SITTER_UNDER_TOP - SITTER_ABOVE_SEAT,
                chamber.m_123343_() + 0.5
        );
        return seat;
    }

    /** The chamber block the seat belongs to. */
    public BlockPos chamber() {
        return cushionPosition();
    }

    @Override
    public void m_8119_() {
        m_6075_();
        // The client side stops after the base update; only the server decides whether the seat
        // lives.
        if (m_9236_().m_5776_()) {
            return;
        }
        // An unridden seat never lingers, so each sitting spawns a fresh seat.
        if (m_20197_().isEmpty()) {
            m_146870_();
            return;
        }
        // This checks the block entity rather than the block, so the rider is dropped once the
        // chamber's block entity is gone or replaced.
        if (!(m_9236_().m_7702_(chamber()) instanceof CultivationChamberBlockEntity)) {
            // The chamber is gone: drop the rider and go.
            m_20153_();
            m_146870_();
        }
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        BlockPos chamber = chamber();
        // The front comes from the chamber's current block state, so the dismount spots turn with
        // the machine.
        Direction front = FacingMachineBlock.front(m_9236_().m_8055_(chamber));
        // Beside the block above the chamber, front first, then the sides, then the back.
        BlockPos room = chamber.m_7494_();
        for (Direction way : new Direction[] {
                front, front.m_122427_(), front.m_122428_(), front.m_122424_()
        }) {
            Vec3 spot = DismountHelper.m_38441_(
                    passenger.m_6095_(), m_9236_(), room.m_121945_(way), true
            );
            if (spot != null) {
                return spot;
            }
        }
        // When no side spot fits, the rider is placed centred on top of the chamber block.
        return new Vec3(chamber.m_123341_() + 0.5, chamber.m_123342_() + 1, chamber.m_123343_() + 0.5);
    }
}
