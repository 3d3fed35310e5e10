/*
 * Shared hooks for oxygen machines: window item handlers that default to null, a side-to-index
 * mapping where null gives -1, and per-index figures.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.Direction;
import net.minecraftforge.items.IItemHandler;

public interface OxygenMachine {
    default IItemHandler windowSlot() {
        return null;
    }

    default IItemHandler windowOutput() {
        return null;
    }

    static int face(Direction side) {
        return side == null ? -1 : side.m_122411_();
    }

    interface FourGases {
        long keptFigure(int index);
    }
}
