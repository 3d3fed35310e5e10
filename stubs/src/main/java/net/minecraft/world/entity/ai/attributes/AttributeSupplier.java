// Stand-in for Minecraft's `AttributeSupplier` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes an entity type has, with their base values. */
public class AttributeSupplier {
    private final Map<Attribute, Double> bases;

    AttributeSupplier(Map<Attribute, Double> bases) {
        this.bases = Map.copyOf(bases);
    }

    public Map<Attribute, Double> bases() { return bases; }

    public boolean m_22258_(Attribute attribute) { return bases.containsKey(attribute); } // hasAttribute

    public double m_22245_(Attribute attribute) { // getBaseValue
        Double base = bases.get(attribute);
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return base;
    }

    public static Builder m_22244_() { return new Builder(); } // builder

    public static class Builder {
        private final Map<Attribute, Double> bases = new LinkedHashMap<>();

        public Builder() {}

        public Builder(AttributeSupplier from) { bases.putAll(from.bases); }

        public Builder m_22266_(Attribute attribute) { return m_22268_(attribute, attribute.m_22082_()); } // add

        public Builder m_22268_(Attribute attribute, double base) { // add(attribute, base)
            bases.put(attribute, base);
            return this;
        }

        public boolean combine(Builder other) { // Forge
            bases.putAll(other.bases);
            return true;
        }

        /**
         * The game freezes the builder on build so later adds throw; this stub lets a builder keep
         * changing after build.
         */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(bases); } // build
    }
}
