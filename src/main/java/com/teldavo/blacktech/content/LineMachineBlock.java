/*
 * Adds a kind string to a FacingMachineBlock, passing the grade and the block-entity maker to the
 * superclass.
 */
package com.teldavo.blacktech.content;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <p>A facing machine of a given kind and grade.</p>
 */
public class LineMachineBlock extends FacingMachineBlock {
    /** The kind of this line machine. */
    private final String kind;

    public LineMachineBlock(BlockBehaviour.Properties properties, String kind, int grade) {
        // The public constructor always uses LineMachineBlockEntity::new as the maker.
        this(properties, kind, grade, LineMachineBlockEntity::new);
    }

    /** For subtypes that pick their own block entity. */
    protected LineMachineBlock(BlockBehaviour.Properties properties, String kind, int grade,
                               BiFunction<BlockPos, BlockState, MachineBlockEntity> maker) {
        // kind is kept only here; grade and maker go to FacingMachineBlock.
        super(properties, maker, grade);
        this.kind = kind;
    }

    /** The kind of this line machine. */
    public String kind() { return kind; }
}
