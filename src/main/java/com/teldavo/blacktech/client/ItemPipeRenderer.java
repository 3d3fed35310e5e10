/*
 * Draws an item pipe in two passes. First, each face that holds a part shows that part's item,
 * pushed out from the block centre towards the face. Then each shown stack is drawn scaled down
 * along a two-leg path. The position comes from the fraction returned by ItemRules.along: the
 * first half runs from the entry face to the centre, and the second half runs from the centre to
 * the exit face. Nothing is drawn without a level.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.BlackTechLogistics;
import com.teldavo.blacktech.content.ItemPipeBlockEntity;
import com.teldavo.blacktech.content.ItemRules;
import com.teldavo.blacktech.content.PipePart;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Item pipe renderer: draws the part installed on each face and the items travelling through
 * the pipe, moving from the side they entered towards the side they leave by.
 */
public class ItemPipeRenderer implements BlockEntityRenderer<ItemPipeBlockEntity> {

    /**
     * Scale applied to travelling stacks after they have been moved into place.
     */
    private static final float THING_SCALE = 0.3F;
    /**
     * Distance from the block centre at which a part is drawn; it is less than 0.5, so the part
     * stays inside the block.
     */
    private static final float PART_OUT = 0.375F;

    private final ItemRenderer items;

    public ItemPipeRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.m_234447_();
    }

    @Override
    public void m_6922_(ItemPipeBlockEntity pipe, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Level level = pipe.m_58904_();
        if (level == null) {
            return;
        }

        if (pipe.hasParts()) {
            for (Direction face : Direction.values()) {
                PipePart part = pipe.part(face);
                if (part == null) {
                    continue;
                }
                // Each part gets its own push/pop so the turn and offset never carry over to the
                // next face.
                pose.m_85836_();
                pose.m_252880_(0.5F, 0.5F, 0.5F);
                // With no turn, local -Z points north. turn() rotates so that -Z points at this
                // face, and the translate below then moves the part 0.375 towards it; EAST's -90°
                // about Y, for example, sends -Z to +X.
                turn(pose, face);
                pose.m_252880_(0.0F, 0.0F, -PART_OUT);
                // A fresh stack of the part's item is built on every frame for each part.
                this.items.m_269128_(new ItemStack(BlackTechLogistics.partItem(part.kind, part.grade)),
                        ItemDisplayContext.NONE, light, overlay, pose, buffers, level, 0);
                pose.m_85849_();
            }
        }

        // Game time is passed with the partial tick so that along() can place items between ticks.
        long now = level.m_46467_();
        // Increments once per stack, so each drawn stack gets a different seed value.
        int seed = 0;

        for (ItemPipeBlockEntity.Shown thing : pipe.shown()) {
            // Waiting items are held at 0.5, which is exactly the block centre.
            float along = thing.waiting() ? 0.5F
                    : ItemRules.along(thing.enteredAt(), now, partial, thing.ticks());

            float x;
            float y;
            float z;

            // First leg: t runs from 0 to 1 as the item moves from the entry face's edge to the
            // centre. For example, along 0.25 gives t 0.5, so an item from EAST is at x = 0.5 + 1
            // * 0.5 * 0.5 = 0.75.
            if (along < 0.5F) {
                float t = along * 2.0F;
                x = 0.5F + thing.from().m_122429_() * 0.5F * (1.0F - t);
                y = 0.5F + thing.from().m_122430_() * 0.5F * (1.0F - t);
                z = 0.5F + thing.from().m_122431_() * 0.5F * (1.0F - t);
            } else {
                // Second leg: along 0.75 gives t 0.5, halfway from the centre to the exit face;
                // along 1.0 reaches that face's edge.
                float t = (along - 0.5F) * 2.0F;
                x = 0.5F + thing.to().m_122429_() * 0.5F * t;
                y = 0.5F + thing.to().m_122430_() * 0.5F * t;
                z = 0.5F + thing.to().m_122431_() * 0.5F * t;
            }

            pose.m_85836_();
            pose.m_252880_(x, y, z);
            // The scale comes after the translate, so the offset is in block units and not shrunk.
            pose.m_85841_(THING_SCALE, THING_SCALE, THING_SCALE);
            this.items.m_269128_(thing.stack(), ItemDisplayContext.FIXED, light, overlay, pose, buffers, level, seed++);
            pose.m_85849_();
        }
    }

    private static void turn(PoseStack pose, Direction face) {
        switch (face) {
            case SOUTH -> pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            case EAST -> pose.m_252781_(Axis.f_252436_.m_252977_(-90.0F));
            case WEST -> pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            case UP -> pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            case DOWN -> pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            default -> {
            }
        }
    }
}
