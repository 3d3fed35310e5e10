// Stand-in for Minecraft's `EquipmentSlot` (host): only the members this mod calls.
package net.minecraft.world.entity;

/** Where an item is worn or held; armour slots carry their index in the armour list. */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0),
    OFFHAND(Type.HAND, 1),
    FEET(Type.ARMOR, 0),
    LEGS(Type.ARMOR, 1),
    CHEST(Type.ARMOR, 2),
    HEAD(Type.ARMOR, 3);

    private final Type type;
    private final int index;

    EquipmentSlot(Type type, int index) {
        this.type = type;
        this.index = index;
    }

    public Type m_20743_() { return type; } // getType

    public int m_20749_() { return index; } // getIndex

    public enum Type {
        HAND,
        ARMOR
    }
}
