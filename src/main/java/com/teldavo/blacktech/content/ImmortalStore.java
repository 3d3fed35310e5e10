/*
 * Contract for anything Immortal experience can be drawn from, in requested amounts with an
 * optional dry run; the face-aware variants fall back to the face-less ones, so a store overrides
 * them only when faces matter to it.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.Direction;

/** Something Immortal experience can be taken from. */
public interface ImmortalStore
{
	/** Takes up to {@code requested}, returning what was (or, simulated, would be) taken. */
	long takeImmortal(long requested, boolean simulate);

	/** The same across a face; by default the face is ignored. */
	default long takeImmortalFrom(Direction face, long requested, boolean simulate)
	{
		return takeImmortal(requested, simulate);
	}

	/** May anything be taken from this store? Defaults true. */
	default boolean takesImmortal() { return true; }

	/** Does this store offer anything? Defaults true. */
	default boolean offersImmortal() { return true; }

	/** Does this store offer anything through {@code face}? */
	default boolean offersImmortal(Direction face) { return offersImmortal(); }
}
