/*
 * Draws one drone kind: its model, scaled in height by build progress, plus two extra layers.
 * While builtTicks is under 60 the render pass first emits the print effect, laser ribbons and a
 * sheet whose height follows build progress. The scale step stretches the model's height by the
 * same 60-tick fraction, so the sheet and the top of the model rise together. The Lights and
 * Stripe layers each decide from the drone's state whether to draw. Lights reads this renderer's
 * lights and coils textures, and Stripe holds its own texture.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.content.DroneEntity;
import com.teldavo.blacktech.content.DroneRules;
import com.teldavo.blacktech.content.FleetRules;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Renders a drone kind. While the drone is still being built, laser ribbons and a rising sheet
 * show the print and the model grows up from the ground; a glow layer adds lights and railgun
 * coils, and veterans get a stripe layer.
 */
public class DroneRenderer<T extends DroneEntity> extends MobRenderer<T, HierarchicalModel<T>> {

    private static final int BLINK_TICKS = 40;          // length of one blink cycle
    private static final int BLINK_LIT_PERCENT = 70;    // share of the cycle at full brightness
    private static final int DIM_PERCENT = 40;          // brightness for the rest of the cycle
    private static final int SHADOW_PERCENT = 50;       // shadow radius as a share of the width
    private static final int[] LASER_RGBA = {0x6E, 0xFA, 0xBE, 200};
    private static final int[] SHEET_RGBA = {0x6E, 0xFA, 0xBE, 90};
    private static final int LASER_WIDTH_HUNDREDTHS = 10;

    private final int kind;
    private final ResourceLocation skin;
    private final ResourceLocation lights;
    private final ResourceLocation coils;

    public DroneRenderer(EntityRendererProvider.Context context, HierarchicalModel<T> model, int kind) {
        // The shadow radius is the kind's width times SHADOW_PERCENT / 100, so a width of 2.0
        // gives a radius of 1.0.
        super(context, model,
                DroneRules.width(kind) * SHADOW_PERCENT / 100.0F);
        // The clamped kind is stored, and it is the value used to index KINDS here and FRAME_SIDE
        // and scale later.
        this.kind = DroneRules.clamp(kind);
        String id = DroneRules.KINDS[this.kind];
        // All textures come from the kind's id: the id itself for the skin, with _glow for lights
        // and _charge for coils.
        this.skin = sheet(id);
        this.lights = sheet(id + "_glow");
        // only railgun kinds have a charge texture
        this.coils = DroneRules.railgun(kind) ? sheet(id + "_charge") : null;
        // Lights gets the renderer itself because it reads the lights and coils fields on every
        // draw. Stripe gets a texture chosen only by whether the kind flies, so all flying kinds
        // share one stripe and all walking kinds another.
        m_115326_(new Lights<>(this));
        m_115326_(new Stripe<>(this, sheet((DroneRules.flies(kind) ? "avionic" : "walker") + "_stripe")));
    }

    /**
     * Builds a PNG path under textures/entity/drone in the mod's namespace; for example the name
     * x_glow gives textures/entity/drone/x_glow.png.
     */
    static ResourceLocation sheet(String name) {
        return new ResourceLocation("teldavo_black_tech", "textures/entity/drone/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(T drone) {
        return skin;
    }

    @Override
    public void m_7392_(T drone, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // The print effect is drawn before the model, in the pose as it was passed in, and only
        // during the first 60 built ticks.
        if (drone.builtTicks() < 60) {
            printing(drone, partialTick, pose, buffers);
        }
        super.m_7392_(drone, yaw, partialTick, pose, buffers, light);
    }

    /**
     * The print effect: from each frame corner two crossed laser ribbons run up to the centre at
     * the printed height, where a translucent sheet spans the drone's width.
     */
    private void printing(T drone, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        // Build progress from 0 to 1, with the partial tick added for smooth motion: 30 built
        // ticks at partial 0.5 gives 30.5 / 60, about 0.51. It is capped at 1 so it never
        // overshoots.
        float span = Math.min(1.0F, (drone.builtTicks() + partialTick) / 60.0F);
        float side = DroneRules.FRAME_SIDE[kind];
        float half = side / 2.0F;
        float reach = drone.m_20206_() * span;
        // Half-width of each ribbon, so a ribbon is 0.2 wide in total.
        float thick = 0.10F;

        // One translucent buffer takes all eight ribbons and the sheet.
        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f at = pose.m_85850_().m_252922_();

        for (int corner = 0; corner < 4; corner++) {
            // Corners 0 to 3 map to (-half,-half), (half,-half), (-half,half) and (half,half) in x
            // and z.
            float x = corner % 2 == 0 ? -half : half;
            float z = corner < 2 ? -half : half;
            // Each ribbon runs from its corner on the ground to the centre at the printed height.
            // One is widened along x and the other along z, so the pair crosses and shows edge-on
            // from neither axis.
            ribbon(out, at, x, 0.0F, z, 0.0F, reach, 0.0F, thick, 0.0F, LASER_RGBA);
            ribbon(out, at, x, 0.0F, z, 0.0F, reach, 0.0F, 0.0F, thick, LASER_RGBA);
        }

        // a flat sheet at the printed height
        float skirt = drone.m_20205_() / 2.0F;
        // The sheet is a square of side m_20205_ centred on the drone, lying flat at the same
        // height the ribbons reach.
        quad(out, at, -skirt, reach, -skirt, skirt, reach, -skirt, skirt, reach, skirt, -skirt, reach, skirt, SHEET_RGBA);
    }

    /** A flat ribbon from one point to another, widened by (dx, dz) on either side. */
    private static void ribbon(VertexConsumer out, Matrix4f at, float x0, float y0, float z0,
                               float x1, float y1, float z1, float dx, float dz, int[] rgba) {
        // The same (dx, dz) offset is applied at both ends, so the ribbon keeps one width. From
        // corner (-h, 0, z) widened by 0.1 in x, the bottom edge runs from x = -h - 0.1 to -h +
        // 0.1, and the top edge from 0.1 to -0.1 at the centre.
        quad(out, at, x0 - dx, y0, z0 - dz, x0 + dx, y0, z0 + dz, x1 + dx, y1, z1 + dz, x1 - dx, y1, z1 - dz, rgba);
    }

    /** One quad, emitted in both windings so it shows from either side. */
    private static void quad(VertexConsumer out, Matrix4f at, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, int[] rgba) {
        float[][] corners = {{ax, ay, az}, {bx, by, bz}, {cx, cy, cz}, {dx, dy, dz}};
        for (int draw = 0; draw < 2; draw++) {
            for (int i = 0; i < corners.length; i++) {
                // The second pass walks the corners in reverse, giving the opposite winding, so
                // each quad emits eight vertices.
                float[] c = corners[draw == 0 ? i : corners.length - 1 - i];
                out.m_252986_(at, c[0], c[1], c[2]).m_6122_(rgba[0], rgba[1], rgba[2], rgba[3]).m_5752_();
            }
        }
    }

    @Override
    protected void m_7546_(T drone, PoseStack pose, float partialTick) {
        float base = DroneRules.scale(kind);
        int built = drone.builtTicks();
        // Build fraction for the height scale, on the same 60-tick clock as the print effect: 15
        // built ticks at partial 0 gives 0.25, so the model is drawn at a quarter of its height.
        float payoff = built < 60
                ? (built + partialTick) / 60.0F
                : 1.0F;
        float flare = 1.0F / 60.0F;
        // The drone grows upward while it is built, never squashed flatter than 1/60.
        pose.m_85841_(base, base * Math.max(flare, payoff), base);
    }

    /** The stripe drawn on veteran drones once they are fully built. */
    private static final class Stripe<T extends DroneEntity> extends RenderLayer<T, HierarchicalModel<T>> {

        private final ResourceLocation stripe;

        Stripe(DroneRenderer<T> owner, ResourceLocation stripe) {
            super(owner);
            this.stripe = stripe;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T drone,
                            float limbSwing, float limbSwingAmount, float partialTick,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            // Draws only for veteran ranks, and only after the 60-tick build is done.
            if (!FleetRules.veteran(drone.rank()) || drone.builtTicks() < 60) {
                return;
            }
            HierarchicalModel<T> model = m_117386_();
            // Drawn with a white tint and full alpha in world light, so the stripe texture shows
            // unchanged.
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(stripe)),
                    light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Lights and coils, drawn full bright. Once built, the lights dim for the last part of each
     * blink cycle; the railgun's coils glow with its charge.
     */
    private static final class Lights<T extends DroneEntity> extends RenderLayer<T, HierarchicalModel<T>> {

        private final DroneRenderer<T> owner;

        Lights(DroneRenderer<T> owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T drone,
                            float limbSwing, float limbSwingAmount, float partialTick,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            boolean building = drone.builtTicks() < 60;
            // A drone still being built shows its lights whether or not it is awake.
            boolean lit = building || drone.awake();
            if (!lit) {
                return; // a built drone that is not awake shows no lights
            }
            HierarchicalModel<T> model = m_117386_();
            // The lights dip once per blink cycle, but not while building.
            float eye = 1.0F;
            // The cycle index is the age truncated to whole ticks mod 40. Ticks 0 to 27 stay at
            // full brightness and ticks 28 to 39 (28 being 40 × 70 / 100) dim to 0.4.
            if (!building && ((int) ageInTicks % BLINK_TICKS) >= (BLINK_TICKS * BLINK_LIT_PERCENT) / 100) {
                eye = DIM_PERCENT / 100.0F;
            }
            // A fixed light value is passed instead of the world light, so these layers are drawn
            // at the brightness the class comment describes.
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(owner.lights)),
                    15728880, OverlayTexture.f_118083_, eye, eye, eye, 1.0F);

            // coils is set only for railgun kinds, so every other kind stops after the lights.
            if (owner.coils == null) {
                return;
            }
            // The glow value is read as a percentage: 50 gives a tint of 0.5. At zero or below,
            // the coil pass is skipped entirely.
            float charge = DroneRules.glow(drone.kind(), drone.railTicks()) / 100.0F;
            if (charge <= 0.0F) {
                return;
            }
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(owner.coils)),
                    15728880, OverlayTexture.f_118083_, charge, charge, charge, 1.0F);
        }
    }
}
