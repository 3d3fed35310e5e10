package com.teldavo.blacktech.content;

/**
 * A block that can be part of a turbine.
 */
public interface TurbinePart {
    /** Which kind of turbine part this block is. */
    int turbineKind();
}
