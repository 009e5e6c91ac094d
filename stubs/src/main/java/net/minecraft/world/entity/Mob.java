// Stand-in for Minecraft's net.minecraft.world.entity.Mob (host class; not the real source).
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * A mob: goal and target selectors ticked in the AI step, then navigation, its own step, and the
 * move, look and jump controls; a target, persistence, equipment drop chances, finalizeSpawn.
 */
public abstract class Mob extends LivingEntity {
    protected MoveControl f_21342_;
    private final LookControl lookControl;
    private final JumpControl jumpControl;
    private final PathNavigation navigation;
    protected final GoalSelector f_21345_ = new GoalSelector();
    protected final GoalSelector f_21346_ = new GoalSelector();
    protected int f_21364_;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired, noAi, canPickUpLoot;
    private final float[] dropChances = {0.085F, 0.085F, 0.085F, 0.085F, 0.085F, 0.085F};

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = new PathNavigation(this);
        if (level != null && !level.f_46443_) registerGoals();
    }

    /** The attributes every mob has. */
    public static AttributeSupplier.Builder mobAttributes() {
        return livingAttributes().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {}
    protected void registerGoals() { m_8099_(); }

    @Nullable public LivingEntity m_5448_() { return target; }
    @Nullable public LivingEntity getTarget() { return m_5448_(); }
    public void m_6710_(@Nullable LivingEntity target) { this.target = target; }
    public void setTarget(@Nullable LivingEntity target) { m_6710_(target); }

    public PathNavigation m_21573_() { return navigation; }
    public PathNavigation getNavigation() { return m_21573_(); }
    public MoveControl getMoveControl() { return f_21342_; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }

    public void m_21530_() { persistenceRequired = true; }
    public void setPersistenceRequired() { m_21530_(); }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void m_21557_(boolean on) { noAi = on; }
    public void setNoAi(boolean on) { m_21557_(on); }
    public boolean isNoAi() { return noAi; }
    public void m_21559_(boolean on) { canPickUpLoot = on; }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances[slot.ordinal()] = chance; }

    public boolean m_6785_(double distanceToClosestPlayer) { return true; }

    /** finalizeSpawn: what a spawner, egg or command does once the mob is placed; returns the group data. */
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        return spawnData;
    }

    @Override
    public void m_8107_() {
        if (noAi) return;
        super.m_8107_();
    }

    /** The thinking part of the AI step: targets, goals, path, own step, then the controls. */
    @Override
    protected void serverAiStep() {
        f_21346_.tick();
        f_21345_.tick();
        navigation.tick();
        customServerAiStep();
        f_21342_.m_8126_();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void m_8024_() {}
    protected void customServerAiStep() { m_8024_(); }

    /** A mob's speed is also its forward input (so a slow mob's walk is slower still). */
    @Override
    public void setSpeed(float value) {
        super.setSpeed(value);
        m_21564_(value);
    }

    /** Each equipped stack drops with its slot's chance. */
    @Override
    protected void dropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.m_41619_() && m_217043_().m_188501_() < dropChances[slot.ordinal()]) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        noAi = tag.m_128471_("NoAI");
    }
}
