// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents (host class; not the real source).
package net.minecraft.sounds;

import com.google.common.collect.ImmutableList;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import java.util.stream.IntStream;

/** The vanilla sounds the mod plays, registered under their ids when this class loads. */
public final class SoundEvents {
    private SoundEvents() {}

    /**
     * Each sound is registered when the class loads, under its id as given, with the same id as
     * the event's location. Only the sounds listed below exist in this stub's registry, while
     * Minecraft's class registers every game sound.
     */
    private static SoundEvent sound(String id) {
        return BuiltInRegistries.SOUND_EVENT.register(new ResourceLocation(id), SoundEvent.m_262824_(new ResourceLocation(id)));
    }

    public static final SoundEvent f_12052_ = sound("entity.enderman.teleport");
    public static final SoundEvent f_11857_ = sound("entity.ender_pearl.throw");
    public static final SoundEvent f_11852_ = sound("entity.ender_eye.death");
    public static final SoundEvent f_11898_ = sound("entity.experience_orb.pickup");
    public static final SoundEvent f_11699_ = sound("block.bell.use");
    public static final SoundEvent f_12563_ = sound("entity.wither.spawn");
    public static final SoundEvent f_12635_ = sound("entity.item_frame.add_item");
    public static final SoundEvent ITEM_FRAME_ADD_ITEM = f_12635_;
    public static final SoundEvent ITEM_BREAK = sound("entity.item.break");
    public static final SoundEvent f_11675_ = sound("item.armor.equip_generic");
    public static final SoundEvent f_11678_ = sound("item.armor.equip_leather");
    public static final SoundEvent f_11672_ = sound("item.armor.equip_chain");
    public static final SoundEvent f_11677_ = sound("item.armor.equip_iron");
    public static final SoundEvent f_11679_ = sound("item.armor.equip_netherite");
    public static final SoundEvent f_12376_ = sound("block.respawn_anchor.charge");
    public static final SoundEvent f_11911_ = sound("entity.generic.drink");
    public static final SoundEvent f_12323_ = sound("entity.player.hurt");
    public static final SoundEvent f_12322_ = sound("entity.player.death");
    /** The goat horn sounds, as registry holders. */
    public static final ImmutableList<Holder.Reference<SoundEvent>> f_215702_ = IntStream.range(0, 8)
            .mapToObj(i -> new ResourceLocation("item.goat_horn.sound." + i))
            .map(id -> { sound(id.toString()); return BuiltInRegistries.SOUND_EVENT.holder(id).orElseThrow(); })
            .collect(ImmutableList.toImmutableList());
}
