/*
 * Runs a timed test on a server tick counter. start() lays a stone pad at a fixed spot, spawns a
 * duelist invader there and sets the counter to zero. tick() must then be called once per server
 * tick, and acts when the counter reaches 40, 50, 60, 70 and 80. Both methods share static fields,
 * so one run at a time exists per JVM. Reaching step 80 halts the server, and so does any
 * RuntimeException in a step.
 */
package com.welneto.command;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Archetype;
import com.welneto.invader.Personality;
import com.welneto.registry.InvaderEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes;

/**
 * A scripted check of the invader's off-hand item changes: iron sword, golden sword, iron sword,
 * then empty, one change every ten ticks, logging Epic Fight's off-hand attribute modifiers along
 * the way. A zombie with no AI is given the same change directly as a control.
 *
 * <p>Runs only with the {@code bksinvaders.helditemtest} system property set, and stops the server
 * when it is done.
 */
public final class HeldItemTest {

    private HeldItemTest() {}

    /**
     * -1 marks the sequence as idle; start sets it to 0, and both the last step and the failure
     * path put it back to -1.
     */
    private static int ticks = -1;
    private static @Nullable ServerLevel level;
    private static @Nullable InvaderEntity invader;
    private static final BlockPos AT = new BlockPos(900, 150, 400);

    private static void log(String line, Object... args) {
        BksInvaders.LOGGER.info("[invaders helditemtest] " + line, args);
    }

    /** Builds the standoff and starts the sequence. A no-op unless the test property is set. */
    public static void start(ServerLevel lv) {
        // Boolean.getBoolean is true only when the system property holds "true", ignoring case, so
        // any other value skips the whole test.
        if (!Boolean.getBoolean("bksinvaders.helditemtest")) {
            return;
        }
        level = lv;
        // The chunk is addressed by shifting block coordinates right by four, e.g. 900 >> 4 = 56
        // and 400 >> 4 = 25, and is loaded before blocks are placed and the entity is added.
        lv.m_8602_(AT.m_123341_() >> 4, AT.m_123343_() >> 4, true);
        // Offsets -3 to 3 on x and z, one block below AT, give a 7 by 7 square of 49 blocks for
        // the invader to stand on.
        for (BlockPos q : BlockPos.m_121940_(AT.m_7918_(-3, -1, -3), AT.m_7918_(3, -1, 3))) {
            lv.m_46597_(q, Blocks.f_50069_.m_49966_());
        }
        @SuppressWarnings("null")
        var type = InvaderEntities.INVADER.get();
        InvaderEntity inv = type.m_20615_(lv);
        // Returning here leaves ticks at -1, so tick() never runs any step even though level is
        // set.
        if (inv == null) {
            return;
        }
        // Adding 0.5 on x and z centres the invader on the block.
        inv.m_7678_(AT.m_123341_() + 0.5, AT.m_123342_(), AT.m_123343_() + 0.5, 0f, 0f);
        inv.dressAs(Personality.of(Archetype.DUELIST, 5), new ItemStack(Items.f_42383_), "Offhand", "", lv.m_213780_());
        // finishSpawn is called before the invader is added to the level.
        inv.finishSpawn(lv);
        lv.m_7967_(inv);
        invader = inv;
        ticks = 0;
        log("started");
    }

    /**
     * Asks Epic Fight for the stack's main-hand attribute modifiers as seen by the given patch,
     * and prints the entries for the speed attribute as text.
     */
    private static String speedBonus(LivingEntityPatch<?> patch, ItemStack stack) {
        return String.valueOf(EpicFightCapabilities.getItemStackCapability(stack)
                .getAttributeModifiers(EquipmentSlot.MAINHAND, patch).get(Attributes.f_22283_));
    }

    /**
     * Returns false when the invader lacks the off-hand armour negation attribute. It returns true
     * only when that attribute carries a modifier under the attack-speed modifier id.
     */
    private static boolean leftover(InvaderEntity e) {
        var inst = e.m_21051_(EpicFightAttributes.OFFHAND_ARMOR_NEGATION.get());
        return inst != null && inst.m_22111_(EpicFightAttributes.ATTACK_SPEED_MODIFIER) != null;
    }

    /** Advances the sequence by one tick. */
    public static void tick() {
        // Calls before start, after the last step or after a failure do nothing.
        if (ticks < 0 || level == null || invader == null) {
            return;
        }
        // The counter is raised before the switch, so the first step fires on the 40th call after
        // start.
        ticks++;
        InvaderEntity inv = invader;
        try {
            switch (ticks) {
                case 40 -> { // log both swords' speed bonus, then put the iron sword in the off hand
                    @SuppressWarnings("null")
                    var patch = EpicFightCapabilities.getEntityPatch(inv, LivingEntityPatch.class);
                    log("speed bonus of the iron sword {}, of the golden sword {} (empty = the datapack is not loaded)",
                            speedBonus(patch, new ItemStack(Items.f_42383_)),
                            speedBonus(patch, new ItemStack(Items.f_42430_)));
                    // Each off-hand change is made ten ticks before the step that logs its
                    // effects.
                    inv.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42383_));
                }
                case 50 -> { // iron: log the off-hand modifiers, then switch to the golden sword
                    log("iron sword in the off hand ({}): Epic Fight's leftover in its off-hand armour negation {} - its modifiers {}",
                            inv.m_21206_(), leftover(inv),
                            inv.m_21051_(EpicFightAttributes.OFFHAND_ARMOR_NEGATION.get()) == null ? "none"
                                    : inv.m_21051_(EpicFightAttributes.OFFHAND_ARMOR_NEGATION.get()).m_22122_());
                    @SuppressWarnings("null")
                    var p = EpicFightCapabilities.getEntityPatch(inv, LivingEntityPatch.class);
                    log("its patch {}; off-hand impact {}, off-hand attack speed {}",
                            p == null ? "none" : p.getClass().getSimpleName(),
                            inv.m_21051_(EpicFightAttributes.OFFHAND_IMPACT.get()) == null ? "none" : inv.m_21051_(EpicFightAttributes.OFFHAND_IMPACT.get()).m_22122_(),
                            inv.m_21051_(EpicFightAttributes.OFFHAND_ATTACK_SPEED.get()) == null ? "none" : inv.m_21051_(EpicFightAttributes.OFFHAND_ATTACK_SPEED.get()).m_22122_());
                    inv.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42430_));
                }
                case 60 -> { // golden: back to the iron sword
                    log("golden sword in the off hand: alive {}, the leftover {}", inv.m_6084_(), leftover(inv));
                    inv.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42383_));
                }
                // The off hand is emptied here, and step 80 checks whether the leftover modifier
                // went away.
                case 70 -> inv.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                case 80 -> {
                    log("the invader lived through iron -> golden -> iron -> empty: {}; the leftover once empty: {} (false = cleaned)",
                            inv.m_6084_(), leftover(inv));
                    // Control: the same iron -> golden off-hand change fired straight at Epic Fight
                    // for a zombie with no AI.
                    @SuppressWarnings("null")
                    var zType = net.minecraft.world.entity.EntityType.f_20501_;
                    var z = zType.m_20615_(level);
                    if (z != null) {
                        z.m_7678_(AT.m_123341_() + 2.5, AT.m_123342_(), AT.m_123343_() + 0.5, 0f, 0f);
                        z.m_21557_(true);
                        level.m_7967_(z);
                        ItemStack iron = new ItemStack(Items.f_42383_), gold = new ItemStack(Items.f_42430_);
                        try {
                            // The events are built by hand and passed straight to Epic Fight's
                            // handler, so the zombie's real off-hand slot never changes and only
                            // that handler sees the change.
                            net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent first =
                                    new net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent(z,
                                    EquipmentSlot.OFFHAND, ItemStack.f_41583_, iron);
                            yesman.epicfight.events.EntityEvents.equipChangeEvent(first);
                            net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent second =
                                    new net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent(z,
                                    EquipmentSlot.OFFHAND, iron, gold);
                            yesman.epicfight.events.EntityEvents.equipChangeEvent(second);
                            log("control: a zombie took iron -> golden in its off hand without a throw");
                        } catch (RuntimeException e) {
                            // Catching the throw lets the run go on to clean up and log the end.
                            log("control: a zombie (no guard) given iron -> golden in its off hand threw: {} - Epic Fight's bug",
                                    e.toString());
                        }
                        // The zombie is removed whether or not the handler threw.
                        z.m_146870_();
                    }
                    inv.m_146870_();
                    log("done");
                    // The counter is reset before the halt so any further tick calls stay no-ops.
                    ticks = -1;
                    level.m_7654_().m_7570_(false);
                }
            }
        } catch (RuntimeException e) {
            // A failure in any step logs the stack trace and ends the run the same way as step 80,
            // with the counter reset and the server halted.
            BksInvaders.LOGGER.error("[invaders helditemtest] FAILED", e);
            ticks = -1;
            level.m_7654_().m_7570_(false);
        }
    }
}
