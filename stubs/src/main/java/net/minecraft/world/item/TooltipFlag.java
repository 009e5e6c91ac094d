// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag (host interface; not the real source).
package net.minecraft.world.item;

/** Whether a tooltip shows the advanced (F3+H) lines. */
public interface TooltipFlag {
    boolean isAdvanced();

    TooltipFlag NORMAL = () -> false;
}
