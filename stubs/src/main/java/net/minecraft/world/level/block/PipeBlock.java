// Stand-in for Minecraft's `PipeBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A block joined to its six neighbours by one boolean per side. */
public class PipeBlock extends Block {
    public static final BooleanProperty f_55148_ = BlockStateProperties.f_61368_; // NORTH
    public static final BooleanProperty f_55149_ = BlockStateProperties.f_61369_; // EAST
    public static final BooleanProperty f_55150_ = BlockStateProperties.f_61370_; // SOUTH
    public static final BooleanProperty f_55151_ = BlockStateProperties.f_61371_; // WEST
    public static final BooleanProperty f_55152_ = BlockStateProperties.f_61366_; // UP
    public static final BooleanProperty f_55153_ = BlockStateProperties.f_61367_; // DOWN
    public static final Map<Direction, BooleanProperty> f_55154_; // PROPERTY_BY_DIRECTION

    static {
        Map<Direction, BooleanProperty> map = new EnumMap<>(Direction.class);
        map.put(Direction.NORTH, f_55148_);
        map.put(Direction.EAST, f_55149_);
        map.put(Direction.SOUTH, f_55150_);
        map.put(Direction.WEST, f_55151_);
        map.put(Direction.UP, f_55152_);
        map.put(Direction.DOWN, f_55153_);
        f_55154_ = java.util.Collections.unmodifiableMap(map);
    }

    protected final float apothem;

    protected PipeBlock(float apothem, BlockBehaviour.Properties properties) {
        super(properties);
        this.apothem = apothem;
    }

    /** getAABBIndex: one bit per joined side, in Direction order. */
    protected int m_55174_(BlockState state) {
        int index = 0;
        for (Direction side : Direction.values()) {
            if (state.m_61143_(f_55154_.get(side))) index |= 1 << side.ordinal();
        }
        return index;
    }
}
