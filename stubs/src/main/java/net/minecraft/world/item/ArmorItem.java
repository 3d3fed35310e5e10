// Stand-in for Minecraft's `ArmorItem` (host): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** A piece of armour of a material, worn in the slot its type names. */
public class ArmorItem extends Item {
    private final ArmorMaterial material;
    private final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties.m_41503_(material.m_266425_(type)));
        this.material = material;
        this.type = type;
    }

    /** Armour, toughness and knockback resistance for the wearer, in this piece's slot only. */
    @Override
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != type.m_266308_()) return super.m_7167_(slot);
        com.google.common.collect.ImmutableMultimap.Builder<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> out =
                com.google.common.collect.ImmutableMultimap.builder();
        // The modifier UUID is built from the piece's name here, while Minecraft uses a fixed UUID
        // constant for each armour type, so these ids do not match the game's.
        java.util.UUID id = java.util.UUID.nameUUIDFromBytes(("armor/" + type.m_266355_()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation add = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION;
        out.put(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_, new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, "Armor modifier", m_40404_(), add));
        out.put(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_, new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, "Armor toughness", m_40405_(), add));
        if (material.m_6649_() > 0.0F)
            out.put(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_, new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, "Armor knockback resistance", material.m_6649_(), add));
        return out.build();
    }

    public ArmorMaterial m_40401_() { return material; } // getMaterial

    public Type m_266204_() { return type; } // getType

    public EquipmentSlot m_40402_() { return type.m_266308_(); } // getEquipmentSlot

    public int m_40404_() { return material.m_7366_(type); } // getDefense

    public float m_40405_() { return material.m_6651_(); } // getToughness

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public EquipmentSlot m_266308_() { return slot; } // getSlot

        public String m_266355_() { return name; } // getName
    }
}
