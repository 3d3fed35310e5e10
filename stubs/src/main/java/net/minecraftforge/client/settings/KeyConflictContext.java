// Stand-in for Forge's `KeyConflictContext` (host): only the members this mod calls.
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
