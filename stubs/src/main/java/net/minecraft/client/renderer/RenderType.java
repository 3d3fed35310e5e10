// Stand-in for Minecraft's `RenderType` (host): only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A kind of draw batch: a name and, for textured kinds, a texture. One instance per kind and texture. */
public class RenderType {
    private static final Map<String, RenderType> KINDS = new ConcurrentHashMap<>();

    /**
     * Each kind keeps only a name and an optional texture; Minecraft's RenderType also carries a
     * vertex format, draw mode, buffer size and render state setup, none of which exist in this
     * stub.
     */
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    private static RenderType of(String name) {
        return KINDS.computeIfAbsent(name, n -> new RenderType(n, null));
    }

    private static RenderType of(String name, ResourceLocation texture) {
        return KINDS.computeIfAbsent(name + "[" + texture + "]", n -> new RenderType(name, texture));
    }

    public String name() {
        return name;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public static RenderType m_110451_() { return of("solid"); } // solid
    public static RenderType m_110457_() { return of("cutout_mipped"); } // cutoutMipped
    public static RenderType m_110463_() { return of("cutout"); } // cutout
    public static RenderType m_110466_() { return of("translucent"); } // translucent
    public static RenderType m_110504_() { return of("lines"); } // lines
    public static RenderType m_110502_() { return of("lightning"); } // lightning (untextured, translucent)
    public static RenderType m_269058_() { return of("text_background"); } // textBackground (untextured quads)
    public static RenderType m_269166_() { return of("debug_quads"); } // debugQuads
    public static RenderType m_285811_() { return of("gui_overlay"); } // guiOverlay

    public static RenderType m_110452_(ResourceLocation texture) { return of("entity_cutout_no_cull", texture); } // entityCutoutNoCull
    public static RenderType m_110458_(ResourceLocation texture) { return of("entity_solid", texture); } // entitySolid
    public static RenderType m_110473_(ResourceLocation texture) { return of("entity_translucent", texture); } // entityTranslucent
    public static RenderType m_110488_(ResourceLocation texture) { return of("eyes", texture); } // eyes (glowing)
    public static RenderType m_110431_(ResourceLocation texture) { return of("armor_cutout_no_cull", texture); } // armorCutoutNoCull

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && Objects.equals(type.texture, texture);
    }
}
