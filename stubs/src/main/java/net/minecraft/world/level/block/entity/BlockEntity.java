// Stand-in for Minecraft's `BlockEntity` (host): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/** Extra state of one block, kept by the level at the block's position. */
public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    /** Forge: a render box covering everything. */
    public static final AABB INFINITE_EXTENT_AABB = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    private final BlockEntityType<?> type;
    protected Level f_58857_; // level
    protected final BlockPos f_58858_; // worldPosition
    protected boolean f_58859_; // remove
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() { return type; } // getType
    public Level m_58904_() { return f_58857_; } // getLevel
    public void m_142339_(Level level) { this.f_58857_ = level; } // setLevel
    public BlockPos m_58899_() { return f_58858_; } // getBlockPos
    public BlockState m_58900_() { return blockState; } // getBlockState
    public void m_155250_(BlockState state) { this.blockState = state; } // setBlockState

    public boolean m_58901_() { return f_58859_; } // isRemoved
    public void m_7651_() { f_58859_ = true; invalidateCaps(); } // setRemoved
    public void m_6339_() { f_58859_ = false; reviveCaps(); } // clearRemoved

    /** setChanged: the level keeps everything in memory; nothing more to mark. */
    public void m_6596_() {}

    /** load: reads the saved fields (Forge data under ForgeData). */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
    }

    /** saveAdditional: writes the fields (subclasses add theirs). */
    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }

    public final CompoundTag m_187482_() { // saveWithoutMetadata
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** loadStatic: a block entity for the state at the position, loaded from the tag (null if the block has none). */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block)) return null;
        BlockEntity made = block.m_142194_(pos, state);
        if (made != null) made.m_142466_(tag);
        return made;
    }

    public CompoundTag m_5995_() { return new CompoundTag(); } // getUpdateTag

    public Packet<ClientGamePacketListener> m_58483_() { return null; } // getUpdatePacket

    public boolean m_7531_(int id, int param) { return false; } // triggerEvent

    // ---- Forge additions

    public void onLoad() {}
    public void onChunkUnloaded() {}
    public void handleUpdateTag(CompoundTag tag) { m_142466_(tag); }

    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) m_142466_(tag);
    }

    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void requestModelDataUpdate() {}
}
