// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute (host class; not the real source).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }

    /** sanitizeValue */
    public double sanitizeValue(double value) { return value; }

    public String getDescriptionId() { return descriptionId; }

    @Override public String toString() { return descriptionId; }
}
