// Stand-in for Minecraft's `AttributeInstance` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One entity's value of one attribute: a base value and its modifiers. */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new LinkedHashSet<>();

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute m_22099_() { return attribute; } // getAttribute

    public double m_22135_() { return baseValue; } // getBaseValue

    /**
     * Unlike the game, nothing is marked dirty here, so no sync follows a base change.
     */
    public void m_22100_(double value) { this.baseValue = value; } // setBaseValue

    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); } // getModifier

    public Set<AttributeModifier> m_22122_() { return new LinkedHashSet<>(modifiers.values()); } // getModifiers

    public boolean m_22109_(AttributeModifier modifier) { return modifiers.containsKey(modifier.m_22209_()); } // hasModifier

    public void m_22125_(AttributeModifier modifier) { // addTransientModifier
        if (modifiers.containsKey(modifier.m_22209_())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.m_22209_(), modifier);
    }

    public void m_22118_(AttributeModifier modifier) { // addPermanentModifier
        m_22125_(modifier);
        permanent.add(modifier.m_22209_());
    }

    public void m_22120_(UUID id) { // removeModifier(id)
        modifiers.remove(id);
        permanent.remove(id);
    }

    public void m_22130_(AttributeModifier modifier) { m_22120_(modifier.m_22209_()); } // removeModifier

    /**
     * This stub removes the modifier even if it is transient, where the game removes it only if it
     * was added as permanent.
     */
    public boolean m_22127_(UUID id) { // removePermanentModifier
        boolean had = permanent.contains(id);
        m_22120_(id);
        return had;
    }

    public void m_22132_() { // removeModifiers
        for (UUID id : new ArrayList<>(modifiers.keySet())) m_22120_(id);
    }

    public double m_22115_() { // getValue
        double value = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
        return attribute.m_6740_(result);
    }
}
