// Stand-in for Forge's `SoundActions` (host): only the members this mod calls.
package net.minecraftforge.common;

public class SoundActions {
}
