package com.welneto.pvp;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Arms;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.UseAnim;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;

public class DuelGoal extends Goal {

    private final InvaderEntity self;
    private final RandomSource random;

    public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }
    public final Opponent opp = new Opponent();
    /** The planned swing, if any. */
    @Nullable private Plan plan;

    private final ArtPunishMemory artPunish = new ArtPunishMemory();
    private int strafeDir = 1;
    /** When the NPC may next use an art. */
    private int artReadyAt;
    /** Throttle for art decisions. */
    private int artThinkAt;
    private LivingEntity artFor;
    private int stanceUntil;
    private int stanceEnteredAt;
    /** A queued continuation art and the tick it may fire. */
    private int artFollowAt;
    private String artFollow = "";

    /** A clip whose contact effect is still due, and the tick it fires. */
    private String effectClip = "";
    private int effectAt;

    /** The wake we already reacted to, so one stagger gets exactly one decision. */
    private int wakeArtSeen = -1073741824;

    private RollArt rollArt;
    private CatchRead catchRead;
    private boolean catchConsumed;
    private Move catchMove;
    private float learnedProtection;
    private float learnedRollResponse;
    private double learnedRollRetreat;

    /** A stance attack that may still be followed up on a stagger. */
    private String stanceFollowFrom = "";
    /** Spell planning: think cadence, cast lockout and a queued spell. */
    private int spellThinkAt;
    private int spellReadyAt;
    private int spellAt;
    private String waitingSpell = "";
    private boolean waitingCharged;
    private boolean spellRecoveryPending;
    private boolean breathing;
    private int theirAttackFromCharge = -1073741824;

    /**
     * Picks a spell whose role fits the opponent's current action and casts it, or queues it
     * for a short wait when its timing needs one.
     */
    private boolean maybeCastSpell(int now, Body body, LivingEntity target) {
        // Every blocking condition also drops a queued spell, so a wait never survives a stagger,
        // a plan, a stance or a busy body.
        if (!NpcSpells.enabled() || !self.magicUser() || self.spells().isEmpty()
            || body.staggered() || !body.skillOpen() || plan != null
            || catchMove != null || self.skillStance() != 0 || !artFollow.isEmpty()
            || body.charging() || breathing || now < spellReadyAt || !self.m_142582_(target)) {
            waitingSpell = "";
            return false;
        }
        // A catch read feeds at most one spell, because a roll_catch cast sets catchConsumed.
        boolean catching = readCatch(now) && !catchConsumed;
        if (!waitingSpell.isEmpty() && !catching) waitingSpell = "";
        // Until the queued tick arrives, the NPC stands still facing the target and claims the
        // tick so nothing else acts.
        if (!waitingSpell.isEmpty() && now < spellAt) {
            body.stop();
            body.face(target, 30f);
            return true;
        }
        // Thinking runs at most every 6 ticks, but a queued spell skips this throttle so its tick
        // is not missed.
        if (waitingSpell.isEmpty() && now < spellThinkAt) return false;
        spellThinkAt = now + 6;
        SpellPolicy policy = SpellPolicy.current();
        // A queued spell is reconsidered alone, keeping its id. Otherwise every spell is tried,
        // rotated by a random offset so the same one is not always first. For example, [a,b,c,d]
        // rotated by 1 is tried as d,a,b,c. The list is not empty here because an empty spell list
        // returns early above.
        List<String> choices = waitingSpell.isEmpty() ? new ArrayList<>(self.spells()) : new ArrayList<>(List.of(waitingSpell));
        if (waitingSpell.isEmpty()) Collections.rotate(choices, random.m_188503_(choices.size()));
        body.face(target, 45f);
        // Casting waits until the NPC's heading is within 8 degrees of the target, so turning may
        // take several ticks.
        if (Math.abs(Mth.m_14177_(body.yawTo(target) - self.m_146908_())) > 8f) return false;
        for (String id : choices) {
            SpellPolicy.Rule rule = policy.rule(id);
            if (!rule.allowed()) continue;
            // A queued spell keeps the charge chosen when it was queued. Otherwise fully_charged
            // always charges, and mostly_uncharged charges about 1 time in 5.
            boolean charged = !waitingSpell.isEmpty()
                ? waitingCharged
                : rule.charging().equals("fully_charged")
                    || rule.charging().equals("mostly_uncharged") && random.m_188503_(5) == 0;
            double[] facts = NpcSpells.forecast(self, target, id, charged);
            if (facts == null || facts[3] > self.mana()) continue;
            double lead = facts[0], earliest = 0, deadline = Double.POSITIVE_INFINITY;
            String role = "";
            int wait = 0;
            boolean incoming = opp.action == Opponent.Action.ATTACK && opp.attack != null;
            if (catching && rule.has("roll_catch")) {
                boolean visible = opp.action == Opponent.Action.ROLL;
                // An unseen roll is timed from the predicted contact tick at 0.05 s per tick. For
                // example, contact 10 ticks ahead gives 0.5 s.
                earliest = visible ? opp.rollVulnerableIn() : Math.max(0, (catchRead.contactAt() - now) * 0.05);
                deadline = visible ? opp.rollActionIn() : earliest + Math.max(0, learnedRollResponse - learnedProtection);
                // The wait is in ticks: the gap between the opening and the spell's own earliest
                // landing time, times 20 and rounded up, plus the read error. For example, (0.60 -
                // 0.35) * 20 gives 5 ticks. The tiny epsilon stops an exact whole number from
                // rounding up one tick too many. Waits over 40 ticks are skipped.
                wait = Math.max(0, (int) Math.ceil((earliest - facts[4]) * 20 - 1.0e-5) + catchRead.error());
                if (wait > 40) continue;
                role = "roll_catch";
            } else if (incoming && opp.elapsed <= opp.attack.contactEnd) {
                boolean committed = isTheirHeavy(opp.attack) || opp.attackFromAir
                    || opp.attack.name.contains("dash") || opp.attack.name.contains("weapon_art")
                    || opp.attack.name.contains("bks_weapon_arts") || theirAttackFromCharge == opp.attackStartedAt;
                if (!committed || !rule.has("trade") || opp.patch == null || opp.actionAnimation == null) continue;
                AttackProfile a = opp.attack;
                double speed = threatSpeed();
                if (!ArtTradeSafety.contactBeforeFreedom(facts[5], a.chain, a.skillFree, a.moveFree, opp.elapsed, speed)) continue;
                // The deadline is in seconds until the opponent's first freedom point, scaled by
                // play speed, less one tick. For example, freedom at 0.8, elapsed 0.3 and speed 1
                // gives 0.45.
                deadline = (Math.min(a.chain, Math.min(a.skillFree, a.moveFree)) - opp.elapsed) / speed - 0.05;
                // The trade is allowed only if poise without the swing-window bonus, plus
                // facts[1], outlasts the poise damage of opponent hits landing by facts[5]. That
                // damage is halved when facts[2] is positive.
                double poise = SwingTradeSafety.withoutBonus(PoiseRules.currentPoise(self), body.inSwingWindow() ? body.window().bonus() : 0)
                    + facts[1];
                double spent = 0;
                float[] hits = theirHitsAhead();
                // At least one hit is counted even when none are ahead.
                double damage = theirHitDamage() * Math.max(1, hits.length);
                for (float hit : hits) if (hit <= facts[5]) spent += PoiseRules.hitPoiseDamage(target, opp.actionAnimation.get())
                    * (facts[2] > 0 ? 0.5 : 1);
                if (!Double.isFinite(poise) || !Double.isFinite(spent) || spent > poise
                    || damage >= self.m_21223_() / self.m_21233_() * 0.7) continue;
                role = "trade";
            } else if (opp.healing && rule.has("heal_punish")) {
                role = "heal_punish";
                deadline = target.m_21212_() / 20.0;
            } else if (incoming && rule.has("recovery_punish")) {
                if (opp.patch == null || opp.actionAnimation == null) continue;
                double speed = opp.actionAnimation.get().getPlaySpeed(opp.patch, opp.actionAnimation.get());
                // A zero, negative or non-finite speed would make the division below meaningless.
                if (!Double.isFinite(speed) || speed <= 0) continue;
                role = "recovery_punish";
                // This is clamped at 0, so an opponent who can already act gives deadline 0 and
                // fails the window check.
                deadline = Math.max(0, opp.attack.actionable - opp.elapsed) / speed;
            } else if (opp.action == Opponent.Action.NONE) {
                // Idle roles are tried in order. keep_away needs the opponent within 4 blocks, and
                // chase_down needs the gap to be widening.
                if (opp.distance < 4.0 && rule.has("keep_away")) role = "keep_away";
                else if (rule.has("ranged_attack")) role = "ranged_attack";
                else if (rule.has("general_attack")) role = "general_attack";
                else if (rule.has("chase_down") && opp.closing < -0.02) role = "chase_down";
            }
            // Timed roles must land inside [earliest, deadline] after the wait, with 1e-4 slack on
            // both edges.
            if ((role.equals("roll_catch") || role.equals("heal_punish") || role.equals("recovery_punish") || role.equals("trade"))
                && (facts[4] + wait * 0.05 < earliest - 1.0e-4 || facts[5] + wait * 0.05 >= deadline - 1.0e-4)) continue;
            if (role.isEmpty() || !policy.eligible(id, role, opp.distance,
                new SpellPolicy.Hit(true, true, lead + wait * 0.05, earliest, deadline), false)) continue;
            // The first fitting pass only queues the spell. Later ticks recheck it until spellAt.
            if (wait > 0 && waitingSpell.isEmpty()) {
                waitingSpell = id;
                waitingCharged = charged;
                spellAt = now + wait;
                body.stop();
                return true;
            }
            // The spell is cast once at most 1 tick of wait remains. If begin fails, the next
            // choice is tried.
            if (wait > 1 || !NpcSpells.begin(self, target, id, charged)) continue;
            body.stop();
            waitingSpell = "";
            spellRecoveryPending = true;
            // Any cast locks out spells for 160 ticks.
            spellReadyAt = now + 160;
            if (role.equals("roll_catch")) catchConsumed = true;
            self.tally().count("spell." + role + "." + id);
            say(Phase.COMMIT, "casts " + id);
            return true;
        }
        waitingSpell = "";
        return false;
    }

    /**
     * Decides whether to use the weapon art this tick: runs queued follow-ups and contact
     * effects, manages a held stance, and otherwise picks an art role from the opponent's
     * current action.
     */
    private boolean maybeCastArt(int now, Body body, LivingEntity target) {
        String id = ArtPolicy.current().entry(self.art());
        ArtPolicy.Rule rule = ArtPolicy.current().rule(id);
        ArtPattern kind = ArtPattern.of(id);
        // A blocked art drops all queued art state.
        if (artPunish.blocked(self.art(), now)) {
            clearArt();
            return false;
        }
        if (artFor != target) {
            clearArt();
            artFor = target;
            // A new target: hold arts back for a while and forget earlier wake reads.
            artReadyAt = Math.max(artReadyAt, now + 100);
            artThinkAt = 0;
            wakeArtSeen = -1073741824;
        }
        // Arts need a fitting weapon, an unstaggered body and an animation patch.
        if (kind != ArtPattern.EXCLUDED && NpcArts.fits(id, self.m_21205_()) && !body.staggered() && body.patch() != null) {
            // The contact effect fires only if its clip is still playing at effectAt. An
            // interrupted clip drops it.
            if (!effectClip.isEmpty()) {
                if (!playingArt(body, effectClip)) {
                    self.tally().count("art.effect.interrupted");
                    effectClip = "";
                } else if (now >= effectAt) {
                    boolean fired = ArtEffects.contact(self, "VACUUM");
                    effectClip = "";
                    self.tally().count(fired ? "art.vacuum.projectile" : "art.vacuum.effect_unavailable");
                }
            }
            if (!artFollow.isEmpty()) {
                // The stomp follow-up is only valid while the brace still plays and no more than
                // 28 ticks after its due tick. Returning true holds other actions meanwhile.
                if (playingArt(body, "bks_weapon_arts:biped/arts/stomp_brace")
                    && now <= artFollowAt + 28) {
                    body.face(target, 30f);
                    if (now >= artFollowAt && body.skillOpen()) {
                        String follow = artFollow;
                        artFollow = "";
                        return castPattern(body, target, follow, kind, now, "stomp_follow", false);
                    }
                    return true;
                }
                // If the brace ended or the window passed, the follow-up is dropped.
                artFollow = "";
            }
            if (plan != null) return false;
            boolean incoming = opp.action == Opponent.Action.ATTACK;
            boolean heavy = incoming && opp.attack != null && (isTheirHeavy(opp.attack)
                || theirAttackFromCharge == opp.attackStartedAt
                || opp.attack.name.contains("weapon_art") || opp.attack.name.contains("bks_weapon_arts"));
            boolean stagger = opp.action == Opponent.Action.STAGGER;
            knows(PlayerTags.Tag.PANIC_ROLLER);
            // A roll starting 0 to 8 ticks after a stagger ends counts as a panic roll. For
            // example, stagger end 100 and roll 105 qualifies.
            boolean panicRoll = opp.action == Opponent.Action.ROLL && opp.rollStartedAt >= opp.staggerEndedAt
                && opp.rollStartedAt - opp.staggerEndedAt <= 8;
            boolean wake = stagger || panicRoll;
            if (self.skillStance() != 0) {
                if (now <= stanceUntil && !(opp.distance > 7.0) && self.grounded()) {
                    // The stance is kept but nothing acts until the skill opens.
                    if (!body.skillOpen()) return false;
                    if (!incoming && !stagger) {
                        // A mixup needs more than 35 ticks in stance, a tick divisible by 12, the
                        // opponent within 4 blocks and a 10% roll.
                        if (now - stanceEnteredAt > 35 && now % 12 == 0
                            && opp.distance < 4.0 && random.m_188500_() < 0.10
                            && castPattern(body, target, kind.stanceAttack(2), kind, now, "stance_mixup", true)) {
                            return true;
                        }
                        body.guard.lower();
                        body.face(target, 60f);
                        // Drift toward about 3.3 blocks while strafing around the target.
                        body.move((float) Mth.m_14008_((opp.distance - 3.3) * 0.5, -0.4, 0.4),
                            strafeDir * 0.5f, Body.Pace.WALK);
                        self.tally().count("art.stance.circle_ticks");
                        say(Phase.NEUTRAL, "circles in its stance");
                        return true;
                    }
                    // Staggers, and the great stance against heavies, use branch 2. Everything
                    // else uses branch 1.
                    int branch = (!stagger && (kind != ArtPattern.GREAT_STANCE || !heavy)) ? 1 : 2;
                    // The katana stance may reply after 3 ticks in stance, other stances after 6.
                    if (opp.distance <= 4.7 && now - stanceEnteredAt >= (kind == ArtPattern.KATANA_STANCE ? 3 : 6)
                        && castPattern(body, target, kind.stanceAttack(branch), kind, now,
                        stagger ? "stance_wake" : heavy ? "stance_heavy_reply" : "stance_light_reply", true)) {
                        return true;
                    }
                    // A reply that cannot be cast ends the stance with a 100-tick art cooldown.
                    self.skillStance(0);
                    artReadyAt = Math.max(artReadyAt, now + 100);
                    return false;
                }
                self.skillStance(0);
                artReadyAt = Math.max(artReadyAt, now + 100);
                return false;
            }
            if (!stanceFollowFrom.isEmpty()) {
                if (!playingArt(body, stanceFollowFrom)) {
                    stanceFollowFrom = "";
                } else if (stagger && body.skillOpen() && opp.distance <= 4.7) {
                    stanceFollowFrom = "";
                    return castPattern(body, target, kind.stanceAttack(2), kind, now, "stance_stagger_follow", true);
                }
            }
            if (now < artReadyAt || !body.artSkillOpen() || body.charging() || breathing
                || !keepsReserve(body, Body.artCost())) return false;

            if (learnedRollArt(now, body, target, id, kind)) return true;
            // Rolls are only answered by the learned roll art.
            if (opp.action == Opponent.Action.ROLL) return false;

            if (kind.stance() != 0) {
                if (stagger && opp.distance <= 4.7) {
                    // Each stagger gets one decision, with a 20% chance to act.
                    if (wakeArtSeen == opp.staggerStartedAt) return false;
                    wakeArtSeen = opp.staggerStartedAt;
                    if (random.m_188500_() > 0.20) return false;
                    return castPattern(body, target, kind.stanceAttack(2), kind, now, "stance_wake", true);
                }
                if (incoming || !body.canMove() || body.current() != null
                    || opp.distance > 6.0 || opp.distance < 1.5 || now < artThinkAt) return false;
                artThinkAt = now + 40;
                // Stance entry is checked every 40 ticks at chance 0.075 + 0.075 * skill. For
                // example, skill 1 gives 15%.
                if (random.m_188500_() > (0.075 + 0.075 * tier().skill())) return false;
                body.guard.lower();
                self.skillStance(kind.stance());
                stanceEnteredAt = now;
                // The stance lasts 60 to 100 ticks.
                stanceUntil = now + 60 + random.m_188503_(41);
                self.tally().count("art.stance.enter");
                return true;
            }

            // Vacuum uses a fixed range; other arts use their measured timing range.
            double maxRange = kind == ArtPattern.VACUUM ? 14.0 : Arms.artTiming(id)[1];
            if (opp.distance > maxRange || opp.distance < 0.8) return false;
            boolean chasing = opp.closing < -0.025 && opp.distance > 3.0;
            int reaction = tier().readReactionTicks();
            // An attack younger than the reaction time has not been read yet.
            if (incoming && now - opp.attackStartedAt < reaction) return false;
            // Healing only counts once the reaction time has passed and while the target's use
            // animation is DRINK or EAT.
            boolean healing = opp.healing && now - opp.healStartedAt >= reaction
                && (target.m_21211_().m_41780_() == UseAnim.DRINK || target.m_21211_().m_41780_() == UseAnim.EAT);
            boolean recovering = incoming && opp.attack != null && opp.elapsed > opp.attack.contactEnd;
            boolean priorityTrade = heavy || opp.attackFromAir
                || (incoming && opp.attack != null && (opp.attack.name.contains("dash") || opp.attack.name.contains("sprint")));
            boolean safeProbe = false;
            try {
                var probeClip = AnimationManager.byKey(id);
                if (probeClip != null && probeClip.get() instanceof AttackAnimation a) {
                    AttackProfile profile = AttackProfile.of(a, body.patch());
                    // A probe is safe if the art cannot be jumped and the opponent stands at least
                    // max(1.5, reach - 0.4) away. For example, reach 2.5 needs 2.1.
                    safeProbe = !profile.jumpable() && opp.distance >= Math.max(1.5, profile.contactReach() + 0.3 - 0.7);
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            ArtRoleDecision.Choice choice = ArtRoleDecision.choose(rule, new ArtRoleDecision.Situation(
                incoming, priorityTrade, recovering, healing, chasing,
                opp.closing > 0.025 && opp.distance < theirReach() + 1.5,
                opp.action == Opponent.Action.NONE && !opp.healing, safeProbe));
            if (choice == null) return false;
            String reason = choice.reason();
            double chance = choice.chance();
            // Wakes bypass the 40-tick throttle but still act once per stagger or roll start.
            if (wake) {
                if (wakeArtSeen == (panicRoll ? opp.rollStartedAt : opp.staggerStartedAt)) return false;
            } else if (now < artThinkAt) return false;
            artThinkAt = now + 40;
            if (wake) wakeArtSeen = panicRoll ? opp.rollStartedAt : opp.staggerStartedAt;
            // The cast chance is one fifth of the role chance. For example, 0.5 gives 10%.
            if (random.m_188500_() > chance * 0.2) return false;
            AnimationManager.AnimationAccessor<? extends StaticAnimation> acc;
            try {
                acc = AnimationManager.byKey(id);
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
            // A panic-roll punish is only cast if the art's contact start fits the roll-catch
            // window.
            if (panicRoll && acc != null && acc.get() instanceof AttackAnimation attack
                && !opp.rollCatchFits(AttackProfile.of(attack, body.patch()).contactStart)) return false;
            if (kind == ArtPattern.STOMP) {
                // Stomp is not started when the incoming hit lands within 0.35 s.
                if (incoming && incomingContactSeconds() < 0.35f) return false;
                // Brace first; the art itself follows once the queued delay has passed.
                if (!castPattern(body, target, "bks_weapon_arts:biped/arts/stomp_brace", kind, now, reason, true)) return false;
                artFollow = id;
                // With no incoming attack the delay is computed from an infinite contact time.
                artFollowAt = now + ArtTradeSafety.stompFollowTicks(
                    incoming ? incomingContactSeconds() : Float.POSITIVE_INFINITY);
                return true;
            }
            return castPattern(body, target, id, kind, now, reason, true);
        }
        // With an unfit weapon, a stagger or no patch, all art state is dropped.
        clearArt();
        return false;
    }

    /**
     * A cancel is tallied only when a roll art existed.
     */
    private void cancelRollArt(String why) {
        if (rollArt != null) self.tally().count("roll.art.cancelled." + why);
        rollArt = null;
    }

    /** Distance to where the opponent's roll is expected to end. */
    private double rollArtDistance() {
        // Without a visible roll, the end point is guessed as the current distance plus the
        // learned retreat.
        return opp.action == Opponent.Action.ROLL ? predictRollEnd().m_82554_(self.m_20182_()) : opp.distance + learnedRollRetreat;
    }

}
