// Stand-in for Minecraft's `FoodData` (host): only the members this mod calls.
package net.minecraft.world.food;

/** A player's hunger: food level, saturation and exhaustion. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int m_38702_() { return foodLevel; } // getFoodLevel

    public void m_38705_(int level) { this.foodLevel = Math.max(0, Math.min(20, level)); } // setFoodLevel

    public float m_38722_() { return saturationLevel; } // getSaturationLevel

    public void m_38717_(float level) { this.saturationLevel = level; } // setSaturation

    public void m_38707_(int food, float saturation) { // eat
        foodLevel = Math.min(foodLevel + food, 20);
        saturationLevel = Math.min(saturationLevel + food * saturation * 2.0F, foodLevel);
    }

    public boolean m_38721_() { return foodLevel < 20; } // needsFood

    /** Adds exhaustion; every 4 points take saturation first, then food. */
    public void m_38703_(float amount) { // addExhaustion
        exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F);
        while (exhaustionLevel >= 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    public float m_150380_() { return exhaustionLevel; } // getExhaustionLevel
}
