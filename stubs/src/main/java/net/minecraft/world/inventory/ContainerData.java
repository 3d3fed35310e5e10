// Stand-in for Minecraft's `ContainerData` (host): only the members this mod calls.
package net.minecraft.world.inventory;

/** A fixed number of int values a menu carries to its screen. */
public interface ContainerData {
    int m_6413_(int index); // get

    void m_8050_(int index, int value); // set

    int m_6499_(); // getCount
}
