// Stand-in for Forge's `PacketDistributor` (host): only the members this mod calls.
package net.minecraftforge.network;

public class PacketDistributor {
}
