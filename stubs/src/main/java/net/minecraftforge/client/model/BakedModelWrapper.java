// Stand-in for Forge's `BakedModelWrapper` (host): only the members this mod calls.
package net.minecraftforge.client.model;

public class BakedModelWrapper<T> {
}
