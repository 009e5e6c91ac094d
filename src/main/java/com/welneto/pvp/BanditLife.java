/*
 * Drives a camp member's non-combat behaviour each tick: noticing enemies, searching toward the
 * last known spot, blowing the horn to rally neighbours, and sitting or sleeping near a remembered
 * home point. tick() returns true when it has steered the body this tick, and false to hand the
 * entity over to combat. The current animation is tracked by the pose string with start and end
 * stamps. Held items are stashed while a pose plays and restored on cancel. Neighbours and
 * fightNoise() call alert(), so several instances feed each other the enemy they know.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;
import com.welneto.invader.KingReinforcements;
import com.welneto.site.BanditSeat;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.gameasset.Animations;

/**
 * Outlaw camp behaviour: noticing enemies by sight and sound, searching, the alarm horn, and anchored rest.
 */
public final class BanditLife {
    /**
     * Also the radius of the neighbours checked before and after the horn; neighbors() tests each
     * axis against it, so the area is a box rather than a sphere.
     */
    public static final double HORN_RADIUS = 16.0D;
    private final InvaderEntity self;
    private final BanditSeat seat;
    /**
     * preference is the requested activity (auto, stand, sit or sleep); pose names the animation
     * this class last started, and is empty when none runs.
     */
    private String preference = "auto", pose = "";
    /**
     * Each of these is compared with self.f_19797_: poseAt and poseUntil bound the current pose,
     * heardUntil ends the search, hornReadyAt and nextAlarmCheck throttle the horn, and nextNotice
     * spaces out the nearest-player scan.
     */
    private int poseAt, poseUntil, heardUntil, hornReadyAt, hornAt, nextNotice, nextAlarmCheck;
    private LivingEntity known;
    private Vec3 lastKnown, home;
    /**
     * Copies taken by stash(); a non-null main marks an outstanding stash.
     */
    private ItemStack main, off;
    /**
     * heardCall is set by a sound alert and blocks a non-king from starting its own horn for that
     * enemy.
     */
    private boolean hornSent, heardCall;

    public BanditLife(InvaderEntity self) {
        this.self = self;
        this.seat = new BanditSeat(self);
    }
    public void activity(String activity) {
        // Any other string falls back to auto.
        preference = List.of("auto", "stand", "sit", "sleep").contains(activity) ? activity : "auto";
    }
    public String activity() {
        return preference;
    }
    public boolean hornCalling() {
        return pose.equals("horn_alarm");
    }
    public boolean resting() {
        // Only the prefix is checked, so sit_down, sit_idle, sleep_down and sleep_idle all count.
        return pose.startsWith("sit") || pose.startsWith("sleep");
    }
    /**
     * Two zones. Inside a close radius, any enemy is noticed: 1.2 asleep, 2.0 sitting, 3.0
     * otherwise, halved when enemy.m_6047_() is true. Beyond it a sleeper notices nothing, and an
     * awake member notices out to 18 (10 when halved), but only within 60 degrees of its facing.
     * Example: a sitting member and an enemy with m_6047_ true gives a radius of 1.0, so the enemy
     * is noticed at 0.9 and at 5.0 only if it stands in front.
     */
    public boolean notices(LivingEntity enemy) {
        if (!valid(enemy) || !self.m_142582_(enemy)) return false;
        double range = self.m_20270_(enemy);
        boolean asleep = pose.startsWith("sleep");
        double near = (asleep ? 1.2D : pose.startsWith("sit") ? 2.0D : 3.0D) * (enemy.m_6047_() ? 0.5D : 1.0D);
        if (range <= near) return true;
        if (asleep || range > (enemy.m_6047_() ? 10.0D : 18.0D)) return false;
        return Math.abs(Mth.m_14177_(self.body().yawTo(enemy) - self.m_146908_())) <= 60.0F;
    }
    /**
     * notices, alert and tick all call this, so a target that stops qualifying is dropped at its
     * next check.
     */
    private boolean valid(LivingEntity enemy) {
        return enemy != null && enemy != self && enemy.m_6084_() && !enemy.m_5833_()
                && (!(enemy instanceof Player p) || !p.m_7500_()) && !self.m_7307_(enemy);
    }
    /**
     * A different enemy that is already known, still valid and still passes m_142582_ is kept, so
     * a new call does not pull the member away from its current foe. Otherwise the call records
     * the enemy and the spot, opens a 240-long search window and sets the target.
     */
    public void alert(LivingEntity enemy, Vec3 where, boolean sound) {
        if (!self.isCampMember() || !valid(enemy)) return;
        if (known != null && known != enemy && valid(known) && self.m_142582_(known)) return;
        known = enemy;
        lastKnown = where;
        heardUntil = self.f_19797_ + 240;
        if (sound) heardCall = true;
        self.m_6710_(enemy);
        self.tally().count(sound ? "bandit.awareness.heard" : "bandit.awareness.saw");
    }
    public void hurtBy(LivingEntity attacker) {
        // The pose is cancelled first, so a resting member gets up with its items back in hand
        // before it reacts.
        cancel(true);
        alert(attacker, attacker.m_20182_(), true);
        self.tally().count("bandit.awareness.hit");
    }

    /** Returns true when this brain owns locomotion for this tick. */
    public boolean tick() {
        if (!self.isCampMember()) return false;
        Body body = self.body();
        int now = self.f_19797_;
        // Unless load() restored a home, the first position seen on a tick becomes home.
        if (home == null) home = self.m_20182_();
        // A seat that fails refresh, or a staggered body, ends the rest at once.
        if (seat.active() && (!seat.refresh() || body.staggered())) cancel(true);
        // This stalled-pose check runs only from 4 after the pose started until 2 before its end.
        if (!pose.isEmpty() && now > poseAt + 4 && now < poseUntil - 2 && !playing()) cancel(false);

        LivingEntity enemy = self.m_5448_();
        // A target that fails valid() is also cleared on the entity.
        if (!valid(enemy)) { if (enemy != null) self.m_6710_(null); enemy = null; }
        // The nearest player within 18 is scanned at most every 6, and only when nothing is
        // targeted.
        if (enemy == null && now >= nextNotice) {
            nextNotice = now + 6;
            Player player = self.m_9236_().m_45930_(self, 18.0D);
            if (player != null && notices(player)) { alert(player, player.m_20182_(), false); enemy = player; }
        }
        if (enemy != null) {
            boolean seen = self.m_142582_(enemy);
            // A target set elsewhere is kept only if this member could notice it itself, or if
            // m_21188_ returns it. Accepting it clears heardCall, so this member may still blow
            // the horn.
            if (enemy != known) {
                if (!notices(enemy) && self.m_21188_() != enemy) { self.m_6710_(null); enemy = null; }
                else { known = enemy; lastKnown = enemy.m_20182_(); heardUntil = now + 240; heardCall = false; }
            }
            if (enemy != null) {
                // A resting member keeps its seat here; the stand_up or wake_up started below
                // leaves the seat inside play().
                if (seat.active() && !resting()) seat.leave();
                if (seen) { lastKnown = enemy.m_20182_(); heardUntil = now + 240; }

                // This tick starts the get-up animation: 33 long for wake_up, 21 for stand_up.
                if (resting()) {
                    String up = pose.startsWith("sleep") ? "wake_up" : "stand_up";
                    play(up, up.equals("wake_up") ? 33 : 21);
                    return true;
                }
                // Nothing else runs until the get-up ends or its animation stops.
                if (pose.equals("wake_up") || pose.equals("stand_up")) {
                    if (now < poseUntil && playing()) return hold();
                    cancel(false);
                }
                if (hornCalling()) {
                    // An interrupted horn still moves hornReadyAt 160 ahead, so it cannot restart
                    // on the next tick.
                    if (!playing() || body.staggered()) { cancel(false); hornReadyAt = now + 160; return hold(); }
                    // The sound and the alerts fire once, 23 into the 53-long horn pose; hornSent
                    // blocks repeats.
                    if (!hornSent && now - hornAt >= 23) {
                        hornSent = true;
                        heardCall = true;
                        self.m_9236_().m_5594_(null, self.m_20183_(), SoundEvents.f_215702_.get(0).m_203334_(), SoundSource.HOSTILE, 4.0F, 1.0F);
                        // Allies get the shared lastKnown as a sound alert, which sets their
                        // heardCall, so non-king allies then skip their own horn.
                        for (InvaderEntity ally : neighbors(HORN_RADIUS)) ally.banditLife().alert(enemy, lastKnown, true);
                        if (self.isBanditKing()) KingReinforcements.summon(self, enemy);
                        self.tally().count("bandit.alarm.sounded");
                    }
                    if (now < poseUntil) return hold();
                    cancel(false);
                }
                // Out of sight, the member walks to the last known spot while heardUntil lasts,
                // re-pathing every 10th tick, and stands still once m_82557_ is within 2.25. After
                // the window, forget() drops the enemy.
                if (!seen) {
                    if (now < heardUntil && lastKnown != null) {
                        if (self.m_20182_().m_82557_(lastKnown) > 2.25D) {
                            if (now % 10 == 0) self.m_21573_().m_26519_(lastKnown.f_82479_, lastKnown.f_82480_, lastKnown.f_82481_, 1.0D);
                            body.follow(false);
                        } else { self.m_21573_().m_26573_(); body.stop(); }
                        self.tally().count("bandit.awareness.search_ticks");
                        return true;
                    }
                    forget();
                    return idle();
                }
                // A king needs KingReinforcements.ready. A non-king needs heardCall clear, to be
                // more than 4 away and to have m_21223_ above 45% of m_21233_. Both need the
                // cooldowns passed and a body free to act. Example: with m_21233_ 20 and m_21223_
                // 8, 8 is below 9, so a non-king does not blow.
                boolean fight = seen && (self.isBanditKing() ? KingReinforcements.ready(self) : !heardCall) && now >= hornReadyAt && now >= nextAlarmCheck
                        && (self.isBanditKing() || self.m_20270_(enemy) > 4.0D)
                        && body.skillOpen() && !body.swinging() && !body.charging() && (self.isBanditKing() ||
                        self.m_21223_() > self.m_21233_() * 0.45F);
                if (fight) {
                    // Checked at most every 20, whether or not the horn starts.
                    nextAlarmCheck = now + 20;
                    List<InvaderEntity> mates = neighbors(HORN_RADIUS);
                    // A non-king blows only if at least one mate is in range and none is already
                    // blowing; a king may always blow.
                    if (self.isBanditKing() || (!mates.isEmpty() && mates.stream().noneMatch(m -> m.banditLife().hornCalling()))) {
                        stash();
                        // If the animation cannot play, restore() puts the stashed items back over
                        // the horn.
                        self.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_220219_));
                        if (play("horn_alarm", 53)) {
                            // The cooldown runs from the start of the horn: 160 for a king, 1200
                            // for others.
                            hornAt = now; hornSent = false; hornReadyAt = now + (self.isBanditKing() ? 160 : 1200);
                            self.tally().count("bandit.alarm.started");
                            return hold();
                        }
                        restore();
                    }
                }
                // Returning false lets CampLeaderGoal tick DuelGoal this tick.
                return false; // combat is left to DuelGoal
            }
        }
        if (known != null) forget();
        return idle();
    }

    /**
     * Every path returns true, so an idle member never falls through to combat. With auto, an
     * entity whose m_19879_ is divisible by 3 stands; the rest sleep when m_46462_ is true and sit
     * otherwise.
     */
    private boolean idle() {
        Body body = self.body();
        int now = self.f_19797_;
        if (body.staggered() || (body.inAction() && pose.isEmpty())) return hold();
        String wanted = preference.equals("auto") ? (self.m_19879_() % 3 == 0 ? "stand" : self.m_9236_().m_46462_() ? "sleep" : "sit") : preference;
        // Only an unseated seat is dropped here; a seated member keeps its seat until a get-up
        // animation plays.
        if (!wanted.equals("sit") && seat.active() && !seat.seated()) seat.leave();
        if (pose.isEmpty() && wanted.equals("sit")) {
            BanditSeat.Result sit = seat.seek(home);
            if (sit == BanditSeat.Result.APPROACHING) return true;
        }
        // With no seat, a member whose m_82557_ from home exceeds 9 walks back, re-pathing every
        // 20th tick.
        if (!seat.active() && home != null && self.m_20182_().m_82557_(home) > 9.0D && pose.isEmpty()) {
            if (now % 20 == 0) self.m_21573_().m_26519_(home.f_82479_, home.f_82480_, home.f_82481_, 1.0D);
            body.follow(false);
            return true;
        }
        // Once a _down pose has run its length, the looping idle pose starts with a poseUntil too
        // far ahead to end by time.
        if (pose.endsWith("_down") && now >= poseUntil) play(pose.startsWith("sleep") ? "sleep_idle" : "sit_idle", 536870911);
        if (pose.equals("wake_up") || pose.equals("stand_up")) {
            if (now < poseUntil && playing()) return hold();
            cancel(false);
        }
        // Lying or sitting down needs an empty pose, grounded() true and m_20069_ false. Items are
        // stashed first and put back if the animation is missing.
        if (pose.isEmpty() && !wanted.equals("stand") && self.grounded() && !self.m_20069_()) {
            stash();
            if (!play(wanted.equals("sleep") ? "sleep_down" : "sit_down", wanted.equals("sleep") ? 39 : 23)) restore();
        } else if (resting() && (wanted.equals("stand") || (wanted.equals("sleep") != pose.startsWith("sleep")))) {
            play(pose.startsWith("sleep") ? "wake_up" : "stand_up", pose.startsWith("sleep") ? 33 : 21);
        }
        return hold();
    }

    /**
     * The box query is refined by a per-axis distance check, keeping only live camp members that
     * pass m_7307_.
     */
    public List<InvaderEntity> neighbors(double range) {
        return self.m_9236_().m_6443_(InvaderEntity.class, self.m_20191_().m_82400_(range), e ->
                e != self && e.m_6084_() && e.isCampMember() && self.m_7307_(e)
                && Math.abs(e.m_20185_()-self.m_20185_()) <= range
                && Math.abs(e.m_20189_()-self.m_20189_()) <= range && Math.abs(e.m_20186_()-self.m_20186_()) <= range);
    }
    /**
     * A second call before restore() is ignored, so the first saved items are not replaced by the
     * horn.
     */
    private void stash() {
        if (main != null) return;
        main = self.m_21205_().m_41777_();
        off = self.m_21206_().m_41777_();
        self.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        self.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        self.body().guard.lower();
        self.body().stop();
        self.m_21573_().m_26573_();
    }
    /**
     * Puts back what stash() saved, whatever the hands hold now.
     */
    private void restore() {
        if (main == null) return;
        self.m_8061_(EquipmentSlot.MAINHAND, main);
        self.m_8061_(EquipmentSlot.OFFHAND, off);
        main = off = null;
    }
    private boolean hold() {
        self.m_21573_().m_26573_();
        self.body().stop();
        return true;
    }
    /**
     * Returns false, leaving pose unchanged, when BanditAnimations has no such id or the body has
     * no patch; callers restore stashed items on false.
     */
    private boolean play(String id, int duration) {
        var animation = BanditAnimations.get(id);
        var patch = self.body().patch();
        if (animation == null || patch == null) return false;
        if (id.equals("stand_up") || id.equals("wake_up")) seat.leave();
        pose = id; poseAt = self.f_19797_; poseUntil = poseAt + duration;
        patch.playAnimationSynchronized(animation, 0.0F);
        return true;
    }
    /**
     * True only while the animator's player for null runs exactly the animation named by pose; an
     * empty or unknown pose gives false.
     */
    private boolean playing() {
        var patch = self.body().patch();
        var animation = BanditAnimations.get(pose);
        if (patch == null || animation == null) return false;
        var player = patch.getAnimator().getPlayerFor(null);
        return player != null && player.getRealAnimation() != null && player.getRealAnimation().get() == animation.get();
    }
    /**
     * With stopAnimation, a running pose animation is replaced by BIPED_IDLE over 0.15. playing()
     * is checked before pose is cleared.
     */
    public void cancel(boolean stopAnimation) {
        seat.leave();
        self.stopDrinking();
        if (stopAnimation && playing()) self.body().patch().playAnimationSynchronized(Animations.BIPED_IDLE, 0.15F);
        pose = ""; restore();
    }
    private void forget() { cancel(true); known = null; lastKnown = null; heardCall = false; self.m_6710_(null); }
    /**
     * Saving ends any pose first, putting stashed items back in hand; home is written only once it
     * is set.
     */
    public void save(CompoundTag tag) { cancel(true); tag.m_128359_("bandit_activity", preference); if (home != null) { tag.m_128347_("bandit_home_x", home.f_82479_); tag.m_128347_("bandit_home_y", home.f_82480_); tag.m_128347_("bandit_home_z", home.f_82481_); } }
    /**
     * The home is read only when bandit_home_x is present; otherwise the first tick sets it.
     */
    public void load(CompoundTag tag) { cancel(false); activity(tag.m_128461_("bandit_activity")); if (tag.m_128441_("bandit_home_x")) home = new Vec3(tag.m_128459_("bandit_home_x"), tag.m_128459_("bandit_home_y"), tag.m_128459_("bandit_home_z")); }

    /** A fight is loud.  Camp members close to the victim, or in sight of it, are alerted to the enemy. */
    public static void fightNoise(LivingEntity victim, LivingEntity attacker) {
        // The reported enemy starts as whichever side is a Player. A camp member being hit or
        // hitting replaces it with the other party, and a hit with a null attacker then stops
        // here.
        LivingEntity player = attacker instanceof Player ? attacker : victim instanceof Player ? victim : null;
        if (victim instanceof InvaderEntity entity && entity.isCampMember()) {
            if (attacker != null) entity.banditLife().hurtBy(attacker);
            player = attacker;
        } else if (attacker instanceof InvaderEntity entity && entity.isCampMember()) {
            player = victim;
        }
        if (player == null) return;
        // Members within 12 of the victim's box are alerted when m_20280_ is at most 36 or
        // m_142582_ passes. The victim's spot becomes their last known place.
        for (InvaderEntity ally : victim.m_9236_().m_6443_(InvaderEntity.class, victim.m_20191_().m_82400_(12.0D),
                e -> e.isCampMember() && e.m_6084_())) {
            if (ally.m_20280_(victim) <= 36.0D || ally.m_142582_(victim)) ally.banditLife().alert(player, victim.m_20182_(), true);
        }
    }
}
