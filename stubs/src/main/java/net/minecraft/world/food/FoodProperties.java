// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties (host class; not the real source).
package net.minecraft.world.food;

/** What eating an item gives: hunger points, saturation, and whether it can be eaten when full. */
public class FoodProperties {
    private final int nutrition;
    private final float saturation;
    private final boolean alwaysEat;

    FoodProperties(int nutrition, float saturation, boolean alwaysEat) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.alwaysEat = alwaysEat;
    }

    public int nutrition() { return nutrition; }
    /** The saturation modifier (saturation gained = nutrition x modifier x 2). */
    public float saturation() { return saturation; }
    public boolean alwaysEat() { return alwaysEat; }

    public static class Builder {
        private int nutrition;
        private float saturation;
        private boolean alwaysEat;

        /** nutrition */
        public Builder m_38760_(int n) { nutrition = n; return this; }
        /** saturationMod */
        public Builder m_38758_(float s) { saturation = s; return this; }
        /** alwaysEat */
        public Builder m_38765_() { alwaysEat = true; return this; }
        /** build */
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturation, alwaysEat); }
    }
}
