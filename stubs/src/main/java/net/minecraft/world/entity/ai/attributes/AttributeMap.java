// Stand-in for Minecraft's `AttributeMap` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** An entity's attribute instances, made from its type's supplier. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        // Unlike Minecraft, which creates each instance lazily on first lookup and links it back
        // to the map to track changes, this stub creates every instance up front with no such
        // link.
        supplier.bases().forEach((attribute, base) -> instances.put(attribute, new AttributeInstance(attribute, base)));
    }

    public AttributeInstance m_22146_(Attribute attribute) { return instances.get(attribute); } // getInstance

    public boolean m_22171_(Attribute attribute) { return instances.containsKey(attribute); } // hasAttribute

    public double m_22181_(Attribute attribute) { // getValue
        AttributeInstance in = instances.get(attribute);
        if (in == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return in.m_22115_();
    }

    public double m_22185_(Attribute attribute) { // getBaseValue
        AttributeInstance in = instances.get(attribute);
        if (in == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return in.m_22135_();
    }

    public Collection<AttributeInstance> all() { return instances.values(); }
}
