// Stand-in for Minecraft's `Attribute` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

/** A numeric trait of living entities with a default and a clamp range. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String descriptionId, double defaultValue) {
        this(descriptionId, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double m_22082_() { return defaultValue; } // getDefaultValue

    public String m_22087_() { return descriptionId; } // getDescriptionId

    public double m_6740_(double value) { // sanitizeValue
        if (Double.isNaN(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
