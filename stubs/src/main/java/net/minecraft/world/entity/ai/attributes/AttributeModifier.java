// Stand-in for Minecraft's `AttributeModifier` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/** A named change to an attribute: an amount and how it applies. */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    public UUID m_22209_() { return id; } // getId

    public String m_22214_() { return name; } // getName

    public Operation m_22217_() { return operation; } // getOperation

    public double m_22218_() { return amount; } // getAmount

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && m.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + amount + ", " + operation + ", " + name + ", " + id + "}";
    }

    /** ADDITION adds to the base; MULTIPLY_BASE adds base*amount; MULTIPLY_TOTAL multiplies by (1+amount). */
    public enum Operation {
        ADDITION,
        MULTIPLY_BASE,
        MULTIPLY_TOTAL;

        public int m_22235_() { return ordinal(); } // toValue

        public static Operation m_22236_(int value) { return values()[value]; } // fromValue
    }
}
