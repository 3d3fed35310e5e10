/*
 * Carries a block's camouflage from its saved data to the client model. Look is an immutable value
 * that holds either a paint or a worn block state, and its constructor normalises it. Dress holds
 * a look, a lens flag and the neighbouring block the lens has adapted to, and decides what is
 * shown. Wearer is how a block entity exposes its Dress. read and write keep a look under one key
 * in NBT, wearable decides which states may be worn, and the data, look, hidden and burnt helpers
 * put these values into ModelData and read them back out.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

/**
 * Camouflage: a block that is painted with a dye or wears another block's appearance instead of its own, carried to the model
 * through {@link ModelData}.
 */
public final class Camo {

    /**
     * Only static members; it is never instantiated.
     */
    private Camo() {
    }

    /**
     * Whether the model is drawn hidden.
     */
    public static final ModelProperty<Boolean> HIDDEN = new ModelProperty<>();

    /**
     * The look to draw: a painted colour or a whole block's appearance.
     */
    public static final ModelProperty<Look> LOOK = new ModelProperty<>();

    /**
     * Whether the burnt overlay is drawn.
     */
    public static final ModelProperty<Boolean> BURNT = new ModelProperty<>();

    /**
     * The key a look is saved under.
     */
    public static final String TAG_LOOK = "Look";

    /**
     * Inside a look: the dye id of the paint, and the worn block state.
     */
    private static final String TAG_PAINT = "Paint";
    /**
     * Holds a block state as written by NbtUtils.
     */
    private static final String TAG_WEARS = "Wears";

    /**
     * Whether the lens is set, and what it has adapted to.
     */
    private static final String TAG_LENS = "Lens";
    private static final String TAG_ADAPTED = "Adapted";

    /**
     * A look: a dye id to paint with ({@code -1} for none) or a block state to wear. Wearing wins over paint, and air is not worn.
     */
    public record Look(int paint, BlockState worn) {

        /**
         * Neither painted nor wearing anything.
         */
        public static final Look PLAIN = new Look(-1, null);

        /**
         * Every look passes through here, so at most one of paint and worn is set, and air counts
         * as wearing nothing. For example, Look(4, stone) becomes Look(-1, stone). Record equality
         * compares the normalised parts, which Dress.wear and told rely on when they decide
         * whether anything changed.
         */
        public Look {
            paint = CamoRules.readPaint(paint);
            if (worn != null && worn.m_60795_()) worn = null;
            if (worn != null) paint = -1;
        }

        /**
         * The dye still goes through CamoRules.readPaint in the constructor.
         */
        public static Look painted(int dye) { return new Look(dye, null); }

        /**
         * Wearing {@code block}; {@code null} is plain.
         */
        public static Look wearing(BlockState block) {
            return block == null ? PLAIN : new Look(-1, block);
        }

        public boolean plain() {
            return paint == -1 && worn == null;
        }

        public boolean painted() {
            return paint != -1;
        }

        public boolean wears() {
            return worn != null;
        }

        /**
         * The paint as 0xRRGGBB, or white when not painted.
         */
        public int colour() {
            // Each float component of the dye is scaled to 0–255 and packed. For example,
            // components 1.0, 0.5 and 0.0 give 0xFF7F00.
            if (!painted()) return 0xFFFFFF;
            var rgb = DyeColor.m_41053_(paint).m_41068_();
            return ((int)(rgb[0] * 255) << 16) | ((int)(rgb[1] * 255) << 8) | (int)(rgb[2] * 255);
        }

        public CompoundTag save() {
            var tag = new CompoundTag();
            // Only the parts that are set are written, so a plain look saves an empty tag.
            if (painted()) tag.m_128405_(TAG_PAINT, paint);
            if (worn != null) tag.m_128365_(TAG_WEARS, NbtUtils.m_129202_(worn));
            return tag;
        }

        public static Look load(CompoundTag tag) {
            if (tag == null || tag.m_128456_()) return PLAIN;
            // 99: any numeric tag
            var paint = tag.m_128425_(TAG_PAINT, 99) ? tag.m_128451_(TAG_PAINT) : -1;
            // 10 is the compound tag type, which is how the state was written in save.
            var worn = tag.m_128425_(TAG_WEARS, 10)
                    ? NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag.m_128469_(TAG_WEARS))
                    : null;
            // The constructor normalises loaded values as well, so a saved air state loads as
            // wearing nothing.
            return new Look(paint, worn);
        }
    }

    /**
     * A block entity that can be dressed with a look and fitted with a lens.
     */
    public interface Wearer {

        Dress dress();

        void wearLook(Look look);

        void setLens(boolean on);

        /**
         * Whether this holder is a whole block.
         */
        boolean wearsWhole();
    }

    /**
     * What a {@linkplain Wearer holder} is dressed in: its {@link #look}, whether a {@linkplain #lens lens} is set, and what the
     * lens has {@linkplain #adapted adapted} to.
     */
    public static final class Dress {

        private Look look = Look.PLAIN;
        private boolean lens;

        /**
         * The neighbouring block the lens has taken on, or {@code null}.
         */
        private BlockState adapted;

        public Look look() { return look; }

        public boolean lens() { return lens; }

        public BlockState adapted() { return adapted; }

        /**
         * What is on show: the adapted block while there is one, otherwise the look.
         */
        public Look shown() {
            // An adapted block overrides the look without replacing it. Once adapted goes back to
            // null, the look shows again.
            return adapted != null ? Look.wearing(adapted) : look;
        }

        /**
         * Wears {@code next}, returning whether that changed what is on show.
         */
        public boolean wear(Look next) {
            // Only what is shown is compared. While adapted, changing the look returns false,
            // because the adapted block stays on show.
            var was = shown();
            look = next == null ? Look.PLAIN : next;
            return !was.equals(shown());
        }

        /**
         * Sets or takes out the lens, returning whether that changed anything.
         */
        public boolean lens(boolean on) {
            if (on == lens) return false;
            lens = on;
            if (!on) adapted = null; // without a lens there is nothing adapted
            return true;
        }

        /**
         * Adapts to the neighbouring block while the lens works, returning whether the adapted block changed.
         */
        public boolean look(Level level, BlockPos pos, Direction front, boolean lensOn, boolean powered, boolean wholeBlock) {
            // When the lens does not work, toward is null, which clears any adaptation. Block
            // states are shared instances, so == compares states.
            final var toward = CamoRules.lensWorks(lensOn, powered, wholeBlock) ? beside(level, pos, front) : null;
            if (toward == adapted) return false;
            adapted = toward;
            return true;
        }

        /**
         * The first wearable block in a loaded position next to {@code pos}, looked at in the order {@link CamoRules#lookOrder}
         * gives, or {@code null}.
         */
        static BlockState beside(Level level, BlockPos pos, Direction front) {
            // A missing front is passed as -1. Unloaded positions are skipped without loading
            // them.
            for (int face : CamoRules.lookOrder(front == null ? -1 : front.m_122411_())) {
                final var at = pos.m_121945_(Direction.m_122376_(face));
                if (!level.m_46749_(at)) continue;
                final var state = level.m_8055_(at);
                if (Camo.wearable(state)) return state;
            }
            return null;
        }

        /**
         * adapted is not saved, so after load it stays null until look is called again.
         */
        public void save(CompoundTag tag) {
            Camo.write(tag, look);
            if (lens) tag.m_128379_(TAG_LENS, true);
        }

        public void load(CompoundTag tag) {
            look = Camo.read(tag);
            // Going through lens(boolean) clears adapted when the tag has no lens.
            lens(tag.m_128471_(TAG_LENS));
        }

        /**
         * Writes the dress for the client, including what the lens has adapted to.
         */
        public void tell(CompoundTag tag) {
            save(tag);
            if (adapted != null) tag.m_128365_(TAG_ADAPTED, NbtUtils.m_129202_(adapted));
        }

        /**
         * Reads what {@link #tell} wrote, returning whether that changed what is on show.
         */
        public boolean told(CompoundTag tag) {
            // Unlike load, this sets lens directly, so adapted comes from the tag instead of being
            // cleared.
            var was = shown();
            look = Camo.read(tag);
            lens = tag.m_128471_(TAG_LENS);
            var got = tag.m_128425_(TAG_ADAPTED, 10)
                    ? NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag.m_128469_(TAG_ADAPTED))
                    : null;
            // A missing or air state leaves nothing adapted, the same rule Look applies to worn.
            adapted = got != null && !got.m_60795_() ? got : null;
            return !was.equals(shown());
        }

    }

    /**
     * Marks a block that is never worn as a look.
     */
    public interface Wears {
    }

    /**
     * An open menu that belongs to the block at {@link #socketAt}.
     */
    public interface Socket {

        BlockPos socketAt();

    }

    /**
     * The look saved in {@code tag}, or {@link Look#PLAIN} when there is none.
     */
    public static Look read(CompoundTag tag) {
        // A tag without a compound under TAG_LOOK reads as plain, so write leaving out plain looks
        // round-trips.
        return tag != null && tag.m_128425_(TAG_LOOK, 10)
                ? Look.load(tag.m_128469_(TAG_LOOK))
                : Look.PLAIN;
    }

    /**
     * Saves {@code look} into {@code tag}; a plain look writes nothing.
     */
    public static void write(CompoundTag tag, Look look) {
        if (look != null && !look.plain()) tag.m_128365_(TAG_LOOK, look.save());
    }

    /**
     * Whether the block's shape is a full cube; a shape that cannot be read counts as not.
     */
    public static boolean whole(BlockState state, BlockGetter level, BlockPos at) {
        try {
            // Any runtime exception from reading the shape counts as not whole.
            return Block.m_49916_(state.m_60808_(level, at));
        } catch (RuntimeException unasked) {
            return false;
        }
    }

    /**
     * Whether a block state can be worn as a look.
     */
    public static boolean wearable(BlockState of) {
        if (of == null) return false;
        final var block = of.m_60734_();
        // The shape is read against an empty getter at the origin, so a block is judged as if it
        // stood alone. CamoRules gets four things: whether the state is air, whether it is a full
        // cube, whether it renders as a model, and whether the block has a block entity or is
        // marked Wears.
        return CamoRules.wearable(
                of.m_60795_(),
                Camo.whole(of, EmptyBlockGetter.INSTANCE, BlockPos.f_121853_),
                of.m_60799_() == RenderShape.MODEL,
                block instanceof EntityBlock || block instanceof Wears);
    }

    /**
     * The shorter overloads default to a plain look and no burnt overlay.
     */
    public static ModelData data(boolean hidden) {
        return Camo.data(hidden, Look.PLAIN);
    }

    public static ModelData data(boolean hidden, Look look) {
        return Camo.data(hidden, look, false);
    }

    public static ModelData data(boolean hidden, Look look, boolean burnt) {
        // A null look is stored as PLAIN, so look(ModelData) never hands back null for data built
        // here.
        return ModelData.builder()
                .with(Camo.HIDDEN, hidden)
                .with(Camo.LOOK, look == null ? Look.PLAIN : look)
                .with(Camo.BURNT, burnt)
                .build();
    }

    public static boolean burnt(ModelData data) {
        // Missing data or a missing property reads as false.
        return data != null && Boolean.TRUE.equals(data.get(Camo.BURNT));
    }

    public static boolean hidden(ModelData data) {
        return data != null && Boolean.TRUE.equals(data.get(Camo.HIDDEN));
    }

    public static Look look(ModelData data) {
        final var look = data == null ? null : data.get(Camo.LOOK);
        return look == null ? Look.PLAIN : look;
    }
}
