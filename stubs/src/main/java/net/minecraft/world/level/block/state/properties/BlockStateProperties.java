// Stand-in for Minecraft's `BlockStateProperties` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** The shared vanilla block state properties. */
public class BlockStateProperties {
    public static final BooleanProperty f_61360_ = BooleanProperty.m_61465_("triggered"); // TRIGGERED
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged"); // WATERLOGGED
    public static final BooleanProperty f_61366_ = BooleanProperty.m_61465_("up"); // UP
    public static final BooleanProperty f_61367_ = BooleanProperty.m_61465_("down"); // DOWN
    public static final BooleanProperty f_61368_ = BooleanProperty.m_61465_("north"); // NORTH
    public static final BooleanProperty f_61369_ = BooleanProperty.m_61465_("east"); // EAST
    public static final BooleanProperty f_61370_ = BooleanProperty.m_61465_("south"); // SOUTH
    public static final BooleanProperty f_61371_ = BooleanProperty.m_61465_("west"); // WEST
    public static final BooleanProperty f_61435_ = BooleanProperty.m_61465_("hanging"); // HANGING
    public static final BooleanProperty f_61439_ = BooleanProperty.m_61465_("has_record"); // HAS_RECORD
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit"); // LIT
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open"); // OPEN
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered"); // POWERED
    public static final DirectionProperty f_61372_ = DirectionProperty.m_156003_("facing", Direction.values()); // FACING
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing", // HORIZONTAL_FACING
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class); // AXIS
    public static final EnumProperty<AttachFace> f_61376_ = EnumProperty.m_61587_("face", AttachFace.class); // ATTACH_FACE
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class); // DOUBLE_BLOCK_HALF
    public static final EnumProperty<Half> f_61402_ = EnumProperty.m_61587_("half", Half.class); // HALF
    public static final EnumProperty<ChestType> f_61394_ = EnumProperty.m_61587_("type", ChestType.class); // CHEST_TYPE
    public static final EnumProperty<SlabType> f_61397_ = EnumProperty.m_61587_("type", SlabType.class); // SLAB_TYPE
    public static final EnumProperty<StairsShape> f_61398_ = EnumProperty.m_61587_("shape", StairsShape.class); // STAIRS_SHAPE
    public static final IntegerProperty f_61409_ = IntegerProperty.m_61631_("age", 0, 7); // AGE_7
}
