// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (host class; not the real source).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * A living entity: attributes with modifiers, health, hurt (Forge attack, hurt, damage and death
 * events), death with drops and a death time, equipment and hands, item use, effects, line of sight,
 * and an AI step that walks, jumps, falls and collides.
 */
public abstract class LivingEntity extends Entity {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    private final AttributeMap attributes;
    private float health;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);
    protected final ItemStack[] handItems = {ItemStack.f_41583_, ItemStack.f_41583_};
    protected final ItemStack[] armorItems = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};

    /** yBodyRot and yHeadRot, each kept in step with its Mojang spelling. */
    public float f_20883_, yBodyRot, f_20885_, yHeadRot;
    private float bodySeen, headSeen;
    /** dead */
    public boolean f_20890_;
    /** hurtTime (kept in step with its Mojang spelling) and deathTime. */
    public int f_20916_, hurtTime, f_20919_;
    private int hurtSeen;
    /** Movement input: sideways (xxa), forward (zza). */
    public float xxa, f_20902_;
    protected boolean jumping;
    private int noJumpDelay;
    private float speed;
    private float lastHurt;
    @Nullable private LivingEntity lastHurtByMob, lastHurtMob;
    @Nullable private Player lastHurtByPlayer;
    private int lastHurtByMobTimestamp;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private InteractionHand usingHand = InteractionHand.MAIN_HAND;
    private boolean swinging;
    private int swingTime;
    private int arrowCount;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type));
        this.health = getMaxHealth();
        this.m_274367_(0.6F);
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder livingAttributes() {
        return new AttributeSupplier.Builder().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    @Override
    protected float eyeHeightFor(Pose pose, EntityDimensions size) { return m_6431_(pose, size); }

    protected float m_6431_(Pose pose, EntityDimensions size) { return size.f_20378_ * 0.85F; }

    // ---- attributes and health ----

    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return attributes.getInstance(attribute); }
    @Nullable public AttributeInstance getAttribute(Attribute attribute) { return m_21051_(attribute); }
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getValue();
    }
    public double getAttributeValue(Attribute attribute) { return m_21133_(attribute); }

    public float m_21223_() { return health; }
    public float getHealth() { return m_21223_(); }
    public void m_21153_(float value) { health = Mth.m_14036_(value, 0.0F, getMaxHealth()); }
    public void setHealth(float value) { m_21153_(value); }
    public float m_21233_() { return (float) getAttributeValue(Attributes.f_22276_); }
    public float getMaxHealth() { return m_21233_(); }
    /**
     * Unlike Forge, no LivingHealEvent is posted, so nothing can change the amount or cancel the
     * heal.
     */
    public void m_5634_(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public void heal(float amount) { m_5634_(amount); }
    public boolean m_21224_() { return getHealth() <= 0.0F; }
    public boolean isDeadOrDying() { return m_21224_(); }

    @Override public boolean m_6084_() { return !isRemoved() && getHealth() > 0.0F; }
    @Override public boolean m_6087_() { return !isRemoved(); }
    /**
     * The game also refuses a push while the entity is on something climbable; this stub does not.
     */
    @Override public boolean m_6094_() { return isAlive() && !isSpectator(); }

    // ---- effects ----

    public boolean m_7292_(MobEffectInstance effect) {
        // The game merges a repeat effect through its update rule, checks whether the effect can
        // apply and posts Forge's effect events; here an equal or higher amplifier replaces the
        // old instance outright, duration and all, and a lower one is refused.
        MobEffectInstance old = effects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        effects.put(effect.getEffect(), effect);
        return true;
    }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }
    @Nullable public MobEffectInstance getEffect(MobEffect effect) { return m_21124_(effect); }
    public boolean hasEffect(MobEffect effect) { return effects.containsKey(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.getType() == EquipmentSlot.Type.HAND ? handItems[slot.getIndex()] : armorItems[slot.getIndex()];
    }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return m_6844_(slot); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.getType() == EquipmentSlot.Type.HAND) handItems[slot.getIndex()] = stack;
        else armorItems[slot.getIndex()] = stack;
    }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { m_8061_(slot, stack); }

    /** Once a tick (server) each slot is compared with what it held last tick; on a change the old
     *  stack's attribute modifiers leave, the new one's come, and Forge hears of it. */
    private void detectEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack from = lastEquipment.getOrDefault(slot, ItemStack.f_41583_), to = getItemBySlot(slot);
            if (ItemStack.m_41728_(from, to)) continue;
            from.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.m_22120_(modifier.m_22209_());
            });
            to.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null && instance.m_22111_(modifier.m_22209_()) == null) instance.m_22125_(modifier);
            });
            lastEquipment.put(slot, to.m_41777_());
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, from, to));
        }
    }

    public Iterable<ItemStack> m_6168_() { return Arrays.asList(armorItems); }

    public ItemStack m_21120_(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public ItemStack getItemInHand(InteractionHand hand) { return m_21120_(hand); }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { m_21008_(hand, stack); }
    public ItemStack m_21205_() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack m_21206_() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getOffhandItem() { return m_21206_(); }

    public void m_7911_(int count) { arrowCount = count; }

    // ---- using items ----

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // Forge's use-start event, which in the game may change or veto the duration, is not
        // posted; the item's own duration is used as is.
        if (stack.m_41619_() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.m_41720_().m_8105_(stack);
        usingHand = hand;
    }
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public boolean isUsingItem() { return m_6117_(); }
    public ItemStack m_21211_() { return useItem; }
    public int m_21212_() { return useItemRemaining; }
    public int m_21252_() { return isUsingItem() ? useItem.m_41720_().m_8105_(useItem) - useItemRemaining : 0; }
    public InteractionHand m_7655_() { return usingHand; }
    public InteractionHand getUsedItemHand() { return m_7655_(); }
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }
    public void stopUsingItem() { m_5810_(); }

    /** Finishes the item in use now: the item's own finish runs and its result goes to the hand. */
    public void completeUsingItem() {
        if (!isUsingItem()) return;
        InteractionHand hand = getUsedItemHand();
        // No Forge finish event is posted, so the result can't be swapped before it reaches the
        // hand.
        ItemStack result = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
        if (result != useItem || result != getItemInHand(hand)) setItemInHand(hand, result);
        stopUsingItem();
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usingHand) != useItem) { stopUsingItem(); return; }
        if (--useItemRemaining <= 0 && !m_9236_().f_46443_) completeUsingItem();
    }

    public boolean m_21254_() { return isUsingItem() && useItem.m_41780_() == UseAnim.BLOCK; }
    public boolean isBlocking() { return m_21254_(); }
    /**
     * Both are fixed false; in the game they read the entity's flags for a riptide spin and for
     * elytra flight.
     */
    public boolean m_21209_() { return false; }
    public boolean m_21255_() { return false; }

    public void m_6674_(InteractionHand hand) { swing(hand); }
    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    // ---- combat memory ----

    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }
    @Nullable public LivingEntity getLastHurtByMob() { return m_21188_(); }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void m_6703_(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }
    public void m_6598_(@Nullable Player player) { lastHurtByPlayer = player; }
    public void m_21335_(@Nullable Entity entity) { lastHurtMob = entity instanceof LivingEntity living ? living : null; }
    @Nullable public LivingEntity getLastHurtMob() { return lastHurtMob; }
    @Nullable public LivingEntity m_21232_() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }

    /** hasLineOfSight: a straight line from eye to eye passes no solid block, within 128 blocks. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (from.m_82557_(to) > 128 * 128) return false;
        double length = from.m_82554_(to);
        // Unlike the game's block ray clip, points a quarter block apart are tested against each
        // block's collision boxes, so a line that only clips a box corner between two points
        // counts as clear.
        int steps = (int) Math.ceil(length * 4);
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(i / (double) steps));
            BlockPos pos = BlockPos.m_274446_(p);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = m_9236_().m_8055_(pos);
            for (var box : state.m_60812_(m_9236_(), pos).m_83299_()) {
                if (box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_82390_(p)) return false;
            }
        }
        return true;
    }
    public boolean hasLineOfSight(Entity other) { return m_142582_(other); }

    // ---- damage and death ----

    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected SoundEvent m_5592_() { return null; }
    protected float m_6121_() { return 1.0F; }

    /** hurt: Forge LivingAttackEvent (cancel stops it), the invulnerable-time rule, a raised shield,
     *  then actuallyHurt; at zero health LivingDeathEvent (cancel keeps it alive), then death. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || m_9236_().f_46443_ || isDeadOrDying()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        // Unlike the game, the shield takes no damage and no Forge ShieldBlockEvent is posted.
        if (amount > 0.0F && isBlocking() && facesSource(source)) return false;
        boolean fresh = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            actuallyHurt(source, amount);
            f_20916_ = hurtTime = hurtSeen = 10;
        }
        Entity by = source.getEntity();
        if (by instanceof LivingEntity living) m_6703_(living);
        if (by instanceof Player player) m_6598_(player);
        if (by instanceof LivingEntity living) living.m_21335_(this);
        if (fresh && by != null) {
            double dx = by.getX() - getX(), dz = by.getZ() - getZ();
            // Where the game, with the attacker almost straight above or below, picks a tiny
            // random direction, no knockback is given here.
            if (dx * dx + dz * dz > 1.0E-4) knockback(0.4, dx, dz);
        }
        if (isDeadOrDying()) {
            // In the game the death event is posted inside die, and a totem is tried first; here
            // it comes only on this path, so a direct call to die posts none.
            if (!MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
                SoundEvent death = m_5592_();
                if (death != null) playSound(death, m_6121_(), 1.0F);
                die(source);
            }
        } else if (fresh) {
            SoundEvent hurt = m_7975_(source);
            if (hurt != null) playSound(hurt, m_6121_(), 1.0F);
        }
        return true;
    }

    private boolean facesSource(DamageSource source) {
        Vec3 from = source.m_7270_();
        if (from == null) return false;
        Vec3 toSource = from.m_82546_(position()).m_82541_();
        return toSource.m_82526_(viewVector(0.0F, yBodyRot)) > 0.0;
    }

    /** Forge LivingHurtEvent, armour, Forge LivingDamageEvent, then the health goes down. */
    protected void actuallyHurt(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return;
        amount = hurt.getAmount();
        AttributeInstance armor = getAttribute(Attributes.f_22284_);
        // Armour here ignores toughness and the size of the hit: 5 damage on 10 armour gives 5 ×
        // (1 − 10/25) = 3, where the game's rule gives 3.5; no damage type bypasses it, and no
        // resistance, enchantment or absorption applies.
        if (armor != null) amount *= 1.0F - (float) Math.min(20.0, armor.getValue()) / 25.0F;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0) return;
        setHealth(getHealth() - damage.getAmount());
    }

    public void knockback(double strength, double dx, double dz) {
        AttributeInstance resistance = getAttribute(Attributes.f_22278_);
        // Forge's knockback event is not posted, so nothing can cancel or change the push.
        strength *= 1.0 - (resistance == null ? 0.0 : resistance.getValue());
        if (strength <= 0) return;
        Vec3 v = getDeltaMovement();
        Vec3 push = new Vec3(dx, 0, dz).m_82541_().m_82490_(strength);
        setDeltaMovement(v.f_82479_ / 2 - push.f_82479_, onGround() ? Math.min(0.4, v.f_82480_ / 2 + strength) : v.f_82480_, v.f_82481_ / 2 - push.f_82481_);
        f_19812_ = true;
    }

    @Override
    public void kill() { hurt(m_269291_().outOfWorld(), Float.MAX_VALUE); }

    /**
     * The game deals 4 points of out-of-world damage each tick here rather than killing at once.
     */
    @Override
    protected void onBelowWorld() { kill(); }

    /** die: the entity is dead; its equipment and the death loot drop. */
    public void m_6667_(DamageSource source) {
        if (isRemoved() || f_20890_) return;
        f_20890_ = true;
        stopUsingItem();
        if (!m_9236_().f_46443_) dropAllDeathLoot(source);
        setPose(Pose.DYING);
    }
    public void die(DamageSource source) { m_6667_(source); }

    /** The death loot table is rolled into item entities, then the equipment drops. */
    protected void dropAllDeathLoot(DamageSource source) {
        ResourceLocation table = m_7582_();
        // Unlike the game, the doMobLoot rule is not read, no experience drops and Forge's
        // LivingDropsEvent is not posted.
        if (table != null && m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            for (ItemStack stack : net.minecraft.world.level.storage.loot.LootTable.byId(table)
                    .getRandomItems(new net.minecraft.world.level.storage.loot.LootParams(level))) m_19983_(stack);
        }
        dropEquipment();
    }

    protected void dropEquipment() {}

    /** getDefaultLootTable: <namespace>:entities/<path> of the entity type. */
    protected ResourceLocation m_7582_() {
        ResourceLocation id = EntityType.m_20613_(m_6095_());
        if (id == null) return null;
        return new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    /** Death takes 20 ticks, then the body is removed. */
    protected void tickDeath() {
        // The game removes the body on the server only; here a client copy removes itself too.
        if (++f_20919_ >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (isRemoved()) return;
        syncRotations();
        if (!m_9236_().f_46443_) detectEquipmentChanges();
        updateUsingItem();
        tickEffects();
        if (f_20916_ != hurtSeen) hurtTime = f_20916_;
        if (hurtTime > 0) hurtTime--;
        f_20916_ = hurtSeen = hurtTime;
        if (swinging && ++swingTime >= 6) swinging = false;
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        if (isDeadOrDying()) tickDeath();
        else aiStep();
        if (isRemoved()) return;
        float turn = Mth.m_14177_(getYRot() - yBodyRot);
        setYBodyRot(yBodyRot + Mth.m_14036_(turn, -45.0F, 45.0F));
        double moved = Math.sqrt(Math.pow(getX() - f_19854_, 2) + Math.pow(getZ() - f_19856_, 2));
        f_267362_.update((float) Math.min(1.0, moved * 4.0));
        syncRotations();
    }

    /** Keeps each rotation field in step with its other spelling: the one the mod changed wins. */
    private void syncRotations() {
        if (f_20883_ != bodySeen) yBodyRot = f_20883_; else f_20883_ = yBodyRot;
        if (f_20885_ != headSeen) yHeadRot = f_20885_; else f_20885_ = yHeadRot;
        bodySeen = f_20883_;
        headSeen = f_20885_;
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) if (!it.next().tick()) it.remove();
    }

    @Override public float getYHeadRot() { syncRotations(); return yHeadRot; }
    @Override public void m_5616_(float yaw) { syncRotations(); f_20885_ = yHeadRot = yaw; headSeen = yaw; }
    @Override public void m_5618_(float yaw) { syncRotations(); f_20883_ = yBodyRot = yaw; bodySeen = yaw; }

    public void m_21570_(float strafe) { xxa = strafe; }
    public void m_21564_(float forward) { f_20902_ = forward; }
    public void setJumping(boolean on) { jumping = on; }
    public float getSpeed() { return speed; }
    public void setSpeed(float value) { speed = value; }

    /** aiStep: jump, think (server), then walk and fall. */
    public void m_8107_() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (!m_9236_().f_46443_) serverAiStep();
        if (jumping) {
            if (isInWater() || isInLava()) setDeltaMovement(getDeltaMovement().m_82520_(0, 0.04, 0));
            else if (onGround() && noJumpDelay == 0) { jumpFromGround(); noJumpDelay = 10; }
        } else noJumpDelay = 0;
        // Unlike the game, the inputs are not first scaled by 0.98, and no entities are pushed
        // afterwards.
        travel(new Vec3(xxa, 0, f_20902_));
    }
    public void aiStep() { m_8107_(); }

    protected void serverAiStep() {}

    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // Jump speed is fixed at 0.42, with no jump boost, no block jump factor and no Forge
        // LivingJumpEvent.
        setDeltaMovement(v.f_82479_, 0.42, v.f_82481_);
        if (isSprinting()) {
            float yaw = (float) Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().m_82520_(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
        f_19812_ = true;
    }

    /** The speed a walking input reaches: the mob's set speed, or its movement speed attribute. */
    protected float walkSpeed() {
        float base = speed > 0 ? speed : (float) getAttributeValue(Attributes.f_22279_);
        return isSprinting() ? base * 1.3F : base;
    }

    /** travel: input turned by the yaw pushes the motion; then the move, gravity and drag. */
    public void travel(Vec3 input) {
        boolean inFluid = isInWater() || isInLava();
        double length = input.m_82553_();
        Vec3 push = Vec3.f_82478_;
        if (length > 1.0E-7) {
            Vec3 dir = length > 1.0 ? input.m_82490_(1.0 / length) : input;
            double accel = walkSpeed() * (onGround() ? 0.98 : inFluid ? 0.2 : 0.1);
            double yaw = Math.toRadians(getYRot()), sin = Math.sin(yaw), cos = Math.cos(yaw);
            push = new Vec3((dir.f_82479_ * cos - dir.f_82481_ * sin) * accel, 0, (dir.f_82481_ * cos + dir.f_82479_ * sin) * accel);
        }
        setDeltaMovement(getDeltaMovement().m_82549_(push));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        // Ground friction is fixed at 0.546 (0.6 × 0.91), where the game reads the block below, so
        // ice slows like stone here, and ladders get no special handling.
        double friction = inFluid ? 0.8 : onGround() ? 0.546 : 0.91;
        double gravity = isNoGravity() ? 0.0 : inFluid ? 0.02 : 0.08;
        setDeltaMovement(v.f_82479_ * friction, (v.f_82480_ - gravity) * (inFluid ? 0.8 : 0.98), v.f_82481_ * friction);
    }

    public boolean m_6147_() {
        BlockState state = m_9236_().m_8055_(blockPosition());
        String path = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        // Unlike the game, which reads the climbable block tag, this tests whether the block id's
        // path contains one of three words.
        return path.contains("ladder") || path.contains("vine") || path.contains("scaffolding");
    }
    public boolean onClimbable() { return m_6147_(); }

    // ---- save and load ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", getHealth());
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
        ListTag attrs = new ListTag();
        for (AttributeInstance instance : attributes.instances()) {
            CompoundTag a = new CompoundTag();
            // Attributes are named by description id, where the game writes the registry id, so
            // these entries won't match the game's saves; active effects are not saved either.
            a.m_128359_("Name", instance.attribute().getDescriptionId());
            a.m_128347_("Base", instance.getBaseValue());
            ListTag mods = new ListTag();
            for (AttributeModifier m : instance.permanentModifiers()) {
                CompoundTag mt = new CompoundTag();
                mt.m_128362_("UUID", m.m_22209_());
                mt.m_128359_("Name", m.toString());
                mt.m_128347_("Amount", m.m_22218_());
                mt.m_128405_("Operation", m.m_22217_().ordinal());
                mods.add(mt);
            }
            a.m_128365_("Modifiers", mods);
            attrs.add(a);
        }
        tag.m_128365_("Attributes", attrs);
        ListTag hands = new ListTag(), armor = new ListTag();
        for (ItemStack s : handItems) hands.add(s.m_41739_(new CompoundTag()));
        for (ItemStack s : armorItems) armor.add(s.m_41739_(new CompoundTag()));
        tag.m_128365_("HandItems", hands);
        tag.m_128365_("ArmorItems", armor);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        ListTag attrs = tag.m_128437_("Attributes", 10);
        for (int i = 0; i < attrs.size(); i++) {
            CompoundTag a = attrs.m_128728_(i);
            for (AttributeInstance instance : attributes.instances()) {
                if (!instance.attribute().getDescriptionId().equals(a.m_128461_("Name"))) continue;
                instance.setBaseValue(a.m_128459_("Base"));
                ListTag mods = a.m_128437_("Modifiers", 10);
                for (int j = 0; j < mods.size(); j++) {
                    CompoundTag mt = mods.m_128728_(j);
                    instance.m_22120_(mt.m_128342_("UUID"));
                    instance.m_22118_(new AttributeModifier(mt.m_128342_("UUID"), mt.m_128461_("Name"), mt.m_128459_("Amount"),
                            AttributeModifier.Operation.values()[mt.m_128451_("Operation")]));
                }
            }
        }
        ListTag hands = tag.m_128437_("HandItems", 10), armor = tag.m_128437_("ArmorItems", 10);
        for (int i = 0; i < hands.size() && i < 2; i++) handItems[i] = ItemStack.m_41712_(hands.m_128728_(i));
        for (int i = 0; i < armor.size() && i < 4; i++) armorItems[i] = ItemStack.m_41712_(armor.m_128728_(i));
        if (tag.m_128441_("Health")) setHealth(tag.m_128457_("Health"));
        f_20916_ = hurtTime = hurtSeen = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
    }
}
