// Stand-in for Forge's `ITeleporter` (host): only the members this mod calls.
package net.minecraftforge.common.util;

public interface ITeleporter {
}
