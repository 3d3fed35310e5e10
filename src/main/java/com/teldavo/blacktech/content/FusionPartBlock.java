/*
 * Plain structural block holding a fixed kind number, set once in the constructor and read back
 * through ballKind.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** 结构件方块：只带一个 kind 编号。 */
public class FusionPartBlock extends Block {

    private final int kind;

    public FusionPartBlock(BlockBehaviour.Properties properties, int kind) {
        super(properties);
        this.kind = kind;
    }

    public int ballKind() {
        return kind;
    }
}
