// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (host class; not the real source).
package net.minecraft.world.entity;

import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;

/** A kind of entity: how to make one, its size and category; vanilla kinds register under their ids when this class loads. */
public class EntityType<T extends Entity> {
    /**
     * The game's player type sets its own tracking range and update interval and can be neither
     * saved nor summoned; here, as for every type below, range and interval stay at the builder's
     * 5 and 3.
     */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>m_20704_(null, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final EntityType<Zombie> f_20501_ = register("zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Zombie> ZOMBIE = f_20501_;
    public static final EntityType<Husk> HUSK = register("husk", Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    /**
     * The game's dragon type is fire immune; here fireImmune stays false.
     */
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", Builder.<EnderDragon>m_20704_(EnderDragon::new, MobCategory.MONSTER).m_20699_(16.0F, 8.0F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", Builder.<ItemFrame>m_20704_(ItemFrame::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    /**
     * Makes a plain ItemFrame, where the game's glow item frame type makes a GlowItemFrame.
     */
    public static final EntityType<ItemFrame> f_147033_ = register("glow_item_frame", Builder.<ItemFrame>m_20704_(ItemFrame::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Snowball> SNOWBALL = register("snowball", Builder.<Snowball>m_20704_(Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", Builder.<SmallFireball>m_20704_(SmallFireball::new, MobCategory.MISC).m_20699_(0.3125F, 0.3125F));
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = register("ender_pearl", Builder.<ThrownEnderpearl>m_20704_(ThrownEnderpearl::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));

    static {
        DefaultAttributes.SUPPLIERS.put(PLAYER, Player.playerAttributes().m_22265_());
        DefaultAttributes.SUPPLIERS.put(ZOMBIE, Zombie.zombieAttributes().m_22265_());
        DefaultAttributes.SUPPLIERS.put(HUSK, Zombie.zombieAttributes().m_22265_());
        DefaultAttributes.SUPPLIERS.put(SKELETON, Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25).m_22265_());
        DefaultAttributes.SUPPLIERS.put(ENDER_DRAGON, Mob.mobAttributes().m_22268_(Attributes.f_22276_, 200.0).m_22265_());
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(id);
        BuiltInRegistries.f_256780_.register(new ResourceLocation(id), type);
        return type;
    }

    /** How a type makes a new entity of itself. */
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange, updateInterval;
    private final boolean fireImmune;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int clientTrackingRange,
            int updateInterval, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.fireImmune = fireImmune;
    }

    /** create: a new entity of this type in the level (not yet added to it). */
    @Nullable public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }
    /**
     * Unlike the game, the level's enabled feature flags are not checked first, so an entity is
     * made even where its feature is switched off.
     */
    @Nullable public T create(Level level) { return m_20615_(level); }

    public EntityDimensions m_20680_() { return dimensions; }
    public MobCategory getCategory() { return category; }

    public boolean m_204039_(TagKey<EntityType<?>> tag) { return BuiltInRegistries.f_256780_.isIn(tag, this); }

    /** getKey: the registry id of a type. */
    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }

    public String getDescriptionId() {
        ResourceLocation id = m_20613_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    /** loadEntityRecursive: the entity the tag's "id" names, loaded from the tag and passed through the function. */
    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> then) {
        // Unlike the game, riders under "Passengers" are not loaded, and an exception from load is
        // not caught, so it reaches the caller.
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(tag.m_128461_("id")));
        if (type == null || !m_20613_(type).toString().equals(new ResourceLocation(tag.m_128461_("id")).toString())) return null;
        Entity entity = type.create(level);
        if (entity == null) return null;
        entity.load(tag);
        return then.apply(entity);
    }

    @Override public String toString() { return "EntityType[" + m_20613_(this) + "]"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F, false);
        private int clientTrackingRange = 5, updateInterval = 3;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        /** sized */
        public Builder<T> m_20699_(float width, float height) { dimensions = new EntityDimensions(width, height, false); return this; }
        public Builder<T> m_20702_(int range) { clientTrackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; }
        public Builder<T> m_20719_() { fireImmune = true; return this; }

        /** build: the id string is only a name for data fixing; registration gives the real id. */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, updateInterval, fireImmune);
        }
    }
}
