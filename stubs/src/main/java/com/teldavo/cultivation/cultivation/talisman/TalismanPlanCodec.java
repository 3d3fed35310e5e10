// Replacement for the cultivation mod's `TalismanPlanCodec`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads and writes a talisman plan in an item's tag: the glyph ids, space-separated, under
 * {@link #GLYPHS}.
 */
public final class TalismanPlanCodec {
    /** The tag key holding the glyph ids. */
    public static final String GLYPHS = "TalismanGlyphs";

    /**
     * The outcome of a read: a plan, or the reason there is none.
     */
    public static final class Read {
        private final TalismanPlan plan;
        private final String error;

        private Read(TalismanPlan plan, String error) {
            this.plan = plan;
            this.error = error;
        }

        public boolean isSuccess() {
            return plan != null;
        }

        public Optional<TalismanPlan> plan() {
            return Optional.ofNullable(plan);
        }

        /** Why the read failed; empty after a success. */
        public String error() {
            return error == null ? "" : error;
        }
    }

    private TalismanPlanCodec() {
    }

    /** Reads the plan stored in this tag. */
    public static Read read(CompoundTag tag) {
        if (tag == null || !tag.m_128441_(GLYPHS)) { // contains
            return new Read(null, "no talisman plan");
        }
        String text = tag.m_128461_(GLYPHS).trim(); // getString
        if (text.isEmpty()) {
            return new Read(null, "a talisman plan without glyphs");
        }
        List<ResourceLocation> glyphs = new ArrayList<>();
        for (String word : text.split("\\s+")) {
            ResourceLocation id = ResourceLocation.m_135820_(word); // tryParse
            if (id == null) {
                return new Read(null, "not a glyph id: " + word);
            }
            glyphs.add(id);
        }
        return new Read(new TalismanPlan(glyphs), null);
    }

    /** Writes the plan into this tag. */
    public static void write(TalismanPlan plan, CompoundTag tag) {
        StringBuilder text = new StringBuilder();
        for (ResourceLocation glyph : plan.glyphs()) {
            if (text.length() > 0) text.append(' ');
            text.append(glyph);
        }
        tag.m_128359_(GLYPHS, text.toString()); // putString
    }
}
