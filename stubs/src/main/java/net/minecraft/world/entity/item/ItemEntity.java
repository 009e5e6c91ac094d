// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (host class; not the real source).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

/** A stack lying in the world: it falls, a nearby player picks it up once its delay is over
 *  (Forge may cancel that), and it vanishes after five minutes. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay, age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(level.f_46441_.m_188501_() * 360.0F);
        setDeltaMovement(level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
        this.item = stack;
    }

    public ItemStack m_32055_() { return item; }
    public ItemStack getItem() { return m_32055_(); }
    public void setItem(ItemStack stack) { item = stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    @Override
    public void m_8119_() {
        baseTick();
        if (item.m_41619_()) { discard(); return; }
        // Any positive delay counts down here; in Minecraft a delay of 32767 never counts down, so
        // such a stack is never picked up.
        if (pickupDelay > 0) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().m_82520_(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        // Ground friction is fixed at 0.6, with no bounce; Minecraft uses the friction of the
        // block below and reverses and halves vertical speed on the ground.
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(v.f_82479_ * friction, v.f_82480_ * 0.98, v.f_82481_ * friction);
        if (!m_9236_().f_46443_ && pickupDelay == 0) {
            for (Player player : m_9236_().m_6443_(Player.class, getBoundingBox().m_82377_(1.0, 0.5, 1.0), p -> p.isAlive() && !p.isSpectator())) {
                playerTouch(player);
                if (isRemoved()) return;
            }
        }
        if (++age >= 6000) discard();
    }

    public void playerTouch(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0 || item.m_41619_()) return;
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player))) return;
        player.getInventory().m_36054_(item);
        if (item.m_41619_()) discard();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("PickupDelay", pickupDelay);
        tag.m_128405_("Age", age);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        pickupDelay = tag.m_128451_("PickupDelay");
        age = tag.m_128451_("Age");
        item = tag.m_128441_("Item") ? ItemStack.m_41712_(tag.m_128469_("Item")) : ItemStack.f_41583_;
    }
}
