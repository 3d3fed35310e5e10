/*
 * Draws each load on a belt by advancing its last reported position by speed times elapsed time
 * and keeping the loads spaced apart. The position is then mapped through BeltRules onto the
 * piece's shape and facing, and the item is rendered with a tilt and scale chosen per shape and
 * per model kind. Nothing is drawn without a level or when there are no loads.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.BeltRules;
import com.teldavo.blacktech.content.ConveyorBeltBlock;
import com.teldavo.blacktech.content.ConveyorBeltBlockEntity;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Draws the loads riding a conveyor belt, moving each one on from its last known position by the
 * belt's speed and the time since the server last reported it.
 */
public class ConveyorBeltRenderer implements BlockEntityRenderer<ConveyorBeltBlockEntity> {
    /** Scale of a flat item lying on the belt. */
    private static final float FLAT = 0.45F;

    /** Scale of an item drawn as a block. */
    private static final float BLOCK = 0.35F;

    /** Tilt, in degrees, of a load on a slope. */
    private static final float SLOPE = 45.0F;

    private final ItemRenderer items;

    public ConveyorBeltRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.m_234447_();
    }

    @Override
    public void m_6922_(ConveyorBeltBlockEntity belt, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = belt.m_58904_();
        List<ConveyorBeltBlockEntity.Load> loads = belt.loads();
        if (level == null || loads.isEmpty()) {
            return;
        }
        int shape = belt.shape();
        int quarters = ConveyorBeltBlock.quarters(belt.facing());
        // A stopped belt uses speed 0, so every load is drawn exactly where it was last reported.
        int speed = belt.stopped() ? 0 : BeltRules.speed(belt.grade());
        // Clamped at zero so a clock reading earlier than toldAt can never move loads backwards.
        float elapsed = Math.max(0.0F,
                level.m_46467_() - belt.toldAt() + partial);

        float floor = 0.1875F;

        float previous = -1.0F;
        int seed = (int) belt.m_58899_().m_121878_();
        for (ConveyorBeltBlockEntity.Load load : loads) {
            // the first load may run to the end; each later one stays 250 behind the load ahead
            float cap = previous < 0.0F ? 1000.0F : previous - 250.0F;
            // The outer max keeps a load from being drawn behind its reported spot even when the
            // cap is lower. For example, speed 5 and elapsed 10 move a load at 900 to 950; a next
            // load at 600 goes to 650 under its 700 cap, but one at 800 stays at 800.
            float at = Math.max(load.at(),
                    Math.min(load.at() + speed * elapsed, cap));
            previous = at;

            // ride takes the rounded position and gives a point in the piece's own frame; turned
            // rotates its horizontal pair by the facing's quarter turns, while the height laid[1]
            // passes through unchanged.
            double[] laid = BeltRules.ride(shape, Math.round(at));
            double[] place = BeltRules.turned(laid[0], laid[2], quarters);
            ItemStack stack = load.stack();
            boolean block = this.items.m_174264_(stack, level, null, 0).m_7539_();

            pose.m_85836_();
            // Block models are raised 0.175 and flat items 0.02, on top of the 0.1875 floor.
            pose.m_85837_(place[0], laid[1] + floor + (block ? 0.175F : 0.02F), place[1]);
            pose.m_252781_(Axis.f_252436_.m_252977_(-90.0F * quarters));
            // sloped pieces tilt the load along the slope
            if (shape == 3) {
                pose.m_252781_(Axis.f_252529_.m_252977_(SLOPE));
            }
            if (shape == 4) {
                pose.m_252781_(Axis.f_252529_.m_252977_(-SLOPE));
            }
            if (block) {
                pose.m_85841_(BLOCK, BLOCK, BLOCK);
            } else {
                // flat items lie flat on the belt
                pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
                pose.m_85841_(FLAT, FLAT, FLAT);
            }
            this.items.m_269128_(stack, ItemDisplayContext.FIXED, light, overlay, pose, buffers,
                    level, seed++);
            pose.m_85849_();
        }
    }
}
