/*
 * Serves a machine's live state to an open menu as 30 int slots, read from suppliers on each
 * request. Slots 0 to 23 carry the six long numbers cut into four pieces each by
 * MachineRules.piece. Slots 24 to 29 carry redstone status, redstone mode, item sides, energy
 * sides, heaven tier and overclock. The constructor takes the status and the six numbers, the
 * chained setters replace no-op defaults, and the press methods route button codes to the stored
 * callbacks.
 */
package com.teldavo.blacktech.content;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.minecraft.world.inventory.ContainerData;

/**
 * A {@link ContainerData} built from suppliers. Six numbers travel to the open menu as 24 pieces,
 * four per number, followed by the redstone, side, heaven and overclock slots.
 */
public final class MachineReadout implements ContainerData {

    private final IntSupplier status;
    private final LongSupplier[] numbers;
    /**
     * These defaults let a readout built with only the constructor answer every slot and ignore
     * every press.
     */
    private IntSupplier mode = () -> 0;
    private BooleanSupplier running = () -> true;
    private Runnable next = () -> {
    };
    private IntSupplier itemSides = () -> 0;
    private IntSupplier energySides = () -> 0;
    private FacePress facePress = (side, face) -> {
    };
    private IntSupplier heaven = () -> 0;
    private IntSupplier overclock = () -> 0;
    private Runnable nextOverclock = () -> {
    };
    private boolean carriedLower;

    public MachineReadout(IntSupplier status, LongSupplier... numbers) {
        // Exactly six numbers are needed, since the 24 piece slots hold four pieces per number.
        if (numbers.length != 6) {
            throw new IllegalArgumentException("a window reads 6 numbers, not " + numbers.length);
        }
        this.status = status;
        this.numbers = numbers;
    }

    public MachineReadout controls(IntSupplier mode, BooleanSupplier running, Runnable next) {
        this.mode = mode;
        this.running = running;
        this.next = next;
        return this;
    }

    public MachineReadout sides(IntSupplier items, IntSupplier energy, FacePress press) {
        this.itemSides = items;
        this.energySides = energy;
        this.facePress = press;
        return this;
    }

    public interface FacePress {
        void press(int sideCode, int face);
    }

    public MachineReadout overclock(IntSupplier told, Runnable next) {
        this.overclock = told;
        this.nextOverclock = next;
        return this;
    }

    /** The overclock button is sent as -1. */
    public boolean pressOverclock(int button) {
        if (button != -1) {
            return false;
        }
        nextOverclock.run();
        return true;
    }

    public MachineReadout heaven(IntSupplier reach) {
        this.heaven = reach;
        return this;
    }

    /** Numbers 2 and 3 are shown as the share of what is not carried. */
    public MachineReadout carriedLower() {
        this.carriedLower = true;
        return this;
    }

    public long plain(int which) {
        // Out-of-range indexes read as 0 rather than throwing.
        if (which < 0 || which >= numbers.length) {
            return 0L;
        }
        long number = numbers[which].getAsLong();
        // With carriedLower set, only numbers 2 and 3 pass through DenseRules.uncarried and then
        // DenseRules.share; the other four come back unchanged.
        return carriedLower && (which == 2 || which == 3)
                ? DenseRules.share(DenseRules.uncarried(number))
                : number;
    }

    public boolean press(int button) {
        if (button != 0) {
            return false;
        }
        next.run();
        return true;
    }

    public boolean pressFace(int button) {
        int kind = MachineMenu.faceButtonKind(button);
        int face = MachineMenu.faceButtonFace(button);
        // A code that MachineMenu decodes to a negative kind or face is refused, and the callback
        // is not run.
        if (kind < 0 || face < 0) {
            return false;
        }
        facePress.press(kind, face);
        return true;
    }

    @Override
    public int m_6413_(int index) {
        if (index == 24) {
            return MachineRules.redstoneStatus(running.getAsBoolean(), status.getAsInt());
        }
        if (index == 25) {
            return MachineRules.redstoneMode(mode.getAsInt());
        }
        if (index == 26) {
            return itemSides.getAsInt();
        }
        if (index == 27) {
            return energySides.getAsInt();
        }
        if (index == 28) {
            return HeavenTier.told(heaven.getAsInt());
        }
        if (index == 29) {
            return overclock.getAsInt();
        }
        // Checked after the extra slots, because 24 to 29 would otherwise be rejected here as out
        // of range.
        if (index < 0 || index >= 24) {
            return 0;
        }
        // For example, index 13 reads piece 13 % 4 = 1 of number 13 / 4 = 3.
        return MachineRules.piece(numbers[index / 4].getAsLong(), index % 4);
    }

    @Override
    public void m_8050_(int index, int value) {
    }

    @Override
    public int m_6499_() {
        // 24 number pieces plus the 6 extra slots.
        return 30;
    }
}
