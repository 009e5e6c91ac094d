// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (host class; not the real source).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One hit: its damage type, the entity that dealt it directly (an arrow), the one behind it (the archer). */
public class DamageSource {
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    @Nullable private final Entity direct, causing;
    @Nullable private final Vec3 position;

    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        this(key, direct, causing, null);
    }

    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 position) {
        this.key = key;
        // A key not made in DamageTypes gets a new tagless type named by its path, while Minecraft
        // needs an already registered damage type.
        this.type = DamageTypes.TYPES.computeIfAbsent(key, k -> new DamageType(k.m_135782_().m_135815_()));
        this.direct = direct;
        this.causing = causing;
        this.position = position;
    }

    @Nullable public Entity m_7639_() { return causing; }
    @Nullable public Entity getEntity() { return m_7639_(); }
    @Nullable public Entity m_7640_() { return direct; }

    @Nullable public Vec3 m_7270_() { return position != null ? position : direct != null ? direct.m_20182_() : null; }

    public String m_19385_() { return type.msgId(); }

    /**
     * Data-pack damage type tags, such as is_fall for fall damage, never apply here.
     */
    public boolean m_269533_(TagKey<DamageType> tag) { return type.tags.contains(tag); }

    public boolean m_276093_(ResourceKey<DamageType> other) { return key == other; }

    @Override public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
