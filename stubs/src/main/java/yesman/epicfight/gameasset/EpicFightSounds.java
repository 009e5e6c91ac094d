// Stand-in for Epic Fight's yesman.epicfight.gameasset.EpicFightSounds (host class; not the real source).
package yesman.epicfight.gameasset;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Epic Fight's sound events. */
public final class EpicFightSounds {
    public static final Supplier<SoundEvent> CLASH = sound("entity.hit.clash");
    public static final Supplier<SoundEvent> NEUTRALIZE_MOBS = sound("entity.hit.neutralize_mobs");

    private static Supplier<SoundEvent> sound(String name) {
        SoundEvent event = SoundEvent.m_262824_(new ResourceLocation("epicfight", name));
        return () -> event;
    }

    private EpicFightSounds() {}
}
