// Stand-in for Minecraft's net.minecraft.world.food.FoodData (host class; not the real source).
package net.minecraft.world.food;

/** A player's hunger: food level 0..20, saturation and exhaustion. */
public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;

    /** Eating: adds the food points and saturation (capped by the food level). */
    public void eat(int nutrition, float saturationMod) {
        foodLevel = Math.min(foodLevel + nutrition, 20);
        saturation = Math.min(saturation + nutrition * saturationMod * 2.0F, foodLevel);
    }

    public boolean needsFood() { return foodLevel < 20; }
    public int foodLevel() { return foodLevel; }

    /** setFoodLevel */
    public void m_38705_(int n) { foodLevel = n; }
    /** setSaturation */
    public void m_38717_(float s) { saturation = s; }
    /** setExhaustion */
    public void m_150378_(float e) { exhaustion = e; }
}
