/*
 * Follows one invader through the authored stages of a committed art. begin arms the chain only
 * when the entry clip starts. tick runs every tick, matches the animator's clip and elapsed time
 * against the expected stage, decides once per stage whether to take the stage's link, and asks
 * the body to play the next clip. The chain shares an ArtPunishMemory with the caller and restarts
 * its commitment on each follow. Every failed check calls clear, which disarms the chain until the
 * next begin.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.StaticAnimation;

/** Per-invader state for following one committed weapon art through its authored stages. Any change
 *  of target or weapon, a stagger, an unexpected clip or an unavailable animator ends the chain. */
final class AssignedArtChain {
    /**
     * target and weapon are captured at begin to detect a switch. started is the tick the current
     * stage began, previous is the last elapsed time seen, and seen, decided and follow hold the
     * state of the current stage.
     */
    private ArtPolicy.Art art; private ArtPolicy.Stage stage; private LivingEntity target; private Item weapon;
    private int started; private double previous; private boolean seen, decided, follow;

    /**
     * The chain arms only when the animation is the art's entry and the art has links, and never
     * for waterfowl_dance. Otherwise an existing chain is left as it is.
     */
    void begin(String animation, InvaderEntity self, LivingEntity target, int now) {
        ArtPolicy.Art a = ArtPolicy.current().art(animation);
        if (a == null || !a.entry().equals(animation) || a.links().isEmpty()
                || a.rule().id().equals("waterfowl_dance")) return;
        this.art = a; stage = a.stage(animation); this.target = target;
        weapon = self.m_21205_().m_41720_(); reset(now);
    }
    void clear() { art = null; stage = null; target = null; weapon = null; }
    private void reset(int now) { started = now; previous = 0; follow = decided = seen = false; }

    /**
     * Expects a roll in [0, 1): "complete" always follows, "vary" follows below 0.55 and
     * "safe_followup" below 0.35, so a roll of 0.4 follows only under "vary". Other modes never
     * follow.
     */
    static boolean wantsFollow(String mode, double roll) { return switch (mode) {
        case "complete" -> true; case "vary" -> roll < 0.55; case "safe_followup" -> roll < 0.35;
        default -> false; }; }

    interface Safety { boolean safe(String animation); }
    /** @return whether this tick owns movement/action for the assigned continuation. */
    boolean tick(InvaderEntity self, Body body, LivingEntity target, int now, Safety safety,
            ArtPunishMemory memory) {
        if (art == null) return false;
        try {
            if (this.target != target || !target.m_6084_() || self.m_21205_().m_41720_() != weapon
                    || body.staggered() || body.patch() == null || !NpcArts.fits(art.entry(), self.m_21205_())
                    || memory.blocked(self.art(), now)) { clear(); return false; }
            AnimationPlayer player = body.patch().getAnimator().getPlayerFor(null);
            AnimationManager.AnimationAccessor<StaticAnimation> expected = AnimationManager.byKey(stage.animation());
            boolean matches = player != null && player.getAnimation() != null
                    && expected != null && expected.registryName().equals(player.getAnimation().registryName());
            if (!matches) {
                // Until the stage clip is first seen, wait out its transition plus two ticks; once it
                // has been seen, any other clip means it was replaced.
                if (!seen && !(now - started > Math.ceil(stage.transition() * 20.0) + 2.0)) return true;
                clear(); return false;
            }
            seen = true;
            double current = player.getElapsedTime();
            // Elapsed time going backwards means the clip restarted, which is treated as a
            // mismatch.
            if (!Double.isFinite(current) || current < previous) { clear(); return false; }
            ArtPolicy.Link link = art.next(stage);
            if (link != null && link.reached(previous, current, stage.duration())) {
                // The choice is made once, on the first tick the link is reached. A clip_end link
                // always follows, and any other link depends on the sequence mode and one random
                // roll.
                if (!decided) { decided = true; follow = link.trigger().equals("clip_end")
                        || wantsFollow(art.rule().sequence(), self.m_217043_().m_188500_()); }
                ArtPolicy.Stage next = art.stages().get(link.to());
                boolean automatic = link.trigger().equals("clip_end");
                // When follow is set but the next clip is not judged safe, decided stays true and
                // the jump is retried on later ticks while the link is still reached.
                if (follow && (automatic || art.rule().sequence().equals("complete")
                        || safety.safe(next.animation()))) {
                    AnimationManager.AnimationAccessor<StaticAnimation> nextClip = AnimationManager.byKey(next.animation());
                    if (!body.followAssignedArt(expected, nextClip, !automatic)) { clear(); return false; }
                    // Restarting the punish commitment at this tick gives the follow-up its own
                    // landing and contact window.
                    memory.begin(self.art()); memory.observe(now, true, false);
                    self.tally().count("art.follow." + art.rule().id() + "." + next.name());
                    stage = next; reset(now); return true;
                }
            }
            // previous is updated only after the link check, so each check covers the span since
            // the last tick.
            previous = current;
            if (!player.isEnd() && !(current >= stage.duration())) return true;
            clear(); return false;
        } catch (RuntimeException | LinkageError unavailable) { clear(); return false; }
    }
}
