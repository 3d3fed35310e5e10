/*
 * Makes any machine that opens a window a camo socket located at its own position.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;

/** A machine that opens a window; its position is its camo socket. */
public interface MachineWindow extends Camo.Socket {

    BlockPos pos();

    @Override
    default BlockPos socketAt() {
        return pos();
    }
}
