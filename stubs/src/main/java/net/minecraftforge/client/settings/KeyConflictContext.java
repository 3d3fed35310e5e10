// Stand-in for Forge's `KeyConflictContext` (host): the standard contexts a key binding is active in.
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Always active. */
    UNIVERSAL,
    /** Active while a screen is open. */
    GUI,
    /** Active while playing with no screen open. */
    IN_GAME;

    /** Host side: whether a screen is open now (the client stand-in sets it). */
    public static volatile boolean screenOpen;

    @Override
    public boolean isActive() {
        return switch (this) {
            case UNIVERSAL -> true;
            case GUI -> screenOpen;
            case IN_GAME -> !screenOpen;
        };
    }

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return this == UNIVERSAL || other == UNIVERSAL || this == other;
    }
}
