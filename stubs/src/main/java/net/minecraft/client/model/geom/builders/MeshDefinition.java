// Stand-in for Minecraft's `MeshDefinition` (host): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

/** A model's tree of parts, from an empty root. */
public class MeshDefinition {
    private final PartDefinition root = PartDefinition.root();

    public PartDefinition m_171576_() { // getRoot
        return root;
    }
}
