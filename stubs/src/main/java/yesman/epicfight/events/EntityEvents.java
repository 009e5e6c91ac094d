// Stand-in for Epic Fight's yesman.epicfight.events.EntityEvents (host class; not the real source).
package yesman.epicfight.events;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import yesman.epicfight.api.utils.AttackResult;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Epic Fight's game-bus handlers (the launcher registers this class on MinecraftForge.EVENT_BUS): patches are
 * made when entities join a level, ticked at the start of each level tick, consulted before a hit
 * lands (a dodged or guarded hit is cancelled), staggered by landed hits, and told of hand changes.
 */
@Mod.EventBusSubscriber(modid = "epicfight")
public final class EntityEvents {
    private EntityEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawnEvent(EntityJoinLevelEvent event) {
        if (!event.isCanceled()) EpicFightCapabilities.createPatch(event.getEntity());
    }

    @SubscribeEvent
    public static void levelTickEvent(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_) return;
        for (EntityPatch<?> patch : EpicFightCapabilities.patches()) {
            Entity e = patch.getOriginal();
            if (e.m_213877_()) {
                EpicFightCapabilities.removePatch(e);
            } else if (e.m_9236_() == event.level) {
                patch.tick();
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void attackEvent(LivingAttackEvent event) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(event.getEntity(), LivingEntityPatch.class);
        if (patch == null || event.getEntity().m_9236_().f_46443_) return;
        if (patch.judgeHurt(event.getSource(), event.getAmount()).resultType != AttackResult.ResultType.SUCCESS) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damageEvent(LivingDamageEvent event) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(event.getEntity(), LivingEntityPatch.class);
        if (patch != null && !event.isCanceled() && event.getAmount() > 0) patch.onHurt(event.getSource());
    }

    @SubscribeEvent
    public static void equipChangeEvent(LivingEquipmentChangeEvent event) {
        if (event.getSlot() != EquipmentSlot.MAINHAND && event.getSlot() != EquipmentSlot.OFFHAND) return;
        if (EpicFightCapabilities.getEntityPatch(event.getEntity(), HumanoidMobPatch.class) instanceof HumanoidMobPatch<?> patch) {
            InteractionHand hand = event.getSlot() == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            patch.updateHeldItem(EpicFightCapabilities.getItemStackCapability(event.getFrom()),
                    EpicFightCapabilities.getItemStackCapability(event.getTo()), event.getFrom(), event.getTo(), hand);
        }
    }
}
