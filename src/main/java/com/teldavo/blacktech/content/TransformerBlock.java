/*
 * A facing machine block that builds transformer block entities at its grade and carries a
 * transformer kind, normalised once when it is made.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A facing machine block for a transformer; its kind is normalised by {@link WireRules#transformer}. */
public class TransformerBlock extends FacingMachineBlock {
    private final int kind;

    public TransformerBlock(BlockBehaviour.Properties properties, int kind, int grade) {
        super(properties, TransformerBlockEntity::new, grade);
        // The kind goes through WireRules.transformer here, so kind() always returns the
        // normalised value.
        this.kind = WireRules.transformer(kind);
    }

    public int kind() { return kind; }
}
