/*
 * A vent segment's block entity that adds a cached RoomGauge to what DuctBlockEntity keeps.
 * readRoom refreshes the cache from persistent data and the level's m_46467_ value. room returns
 * the cache without reading, so it stays NONE until readRoom has run with a level.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity of a vent segment: a {@link DuctBlockEntity} that also keeps the last read room gauge.
 */
public class VentSegmentBlockEntity extends DuctBlockEntity {

    /** The room gauge last read. */
    private RoomGauge room = RoomGauge.NONE;

    public VentSegmentBlockEntity(BlockPos pos, BlockState state) {
        // Uses BlackTechVents.SEGMENT_TYPE as its type.
        this(BlackTechVents.SEGMENT_TYPE.get(), pos, state);
    }

    /** Takes the type, so that subclasses can pass their own. */
    protected VentSegmentBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Reads the room gauge from the persistent data; none without a level. */
    RoomGauge readRoom() {
        // Without a level the cache is reset to NONE, not left at its last value.
        room = f_58857_ == null ? RoomGauge.NONE
                : RoomGauge.read(getPersistentData(), f_58857_.m_46467_());
        return room;
    }

    RoomGauge room() {
        return room;
    }
}
