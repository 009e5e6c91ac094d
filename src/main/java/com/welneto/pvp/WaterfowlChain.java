/*
 * Follows a three-stage Waterfowl attack chain for one invader, advancing only while the animation
 * actually playing matches the expected stage. The stage data is read once for all instances from
 * a roster resource found through another mod's class, and available also requires every stage's
 * animation to be registered. begin arms the chain only for the entry animation. tick must then
 * run each tick and returns true while the chain is active; it clears the chain on a mismatch,
 * interruption or error. Each advance calls Body.followWaterfowl and records the art in
 * ArtPunishMemory.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.StaticAnimation;

/** Runs the imported Waterfowl clips only while they are the actual EpicFight playback. */
public final class WaterfowlChain {
    private static final String WEAPON = "er_animations:hand_of_malenia";
    /**
     * Shared by all instances; stays null when the companion class or the resource is missing or
     * the data fails to parse.
     */
    private static WaterfowlSequence sequence;
    /**
     * Set before reading, so a failed load is never retried.
     */
    private static boolean loaded;

    /**
     * Index into the three stages, or -1 when idle.
     */
    private int stage = -1;
    /**
     * Tick the current stage began, used for the transition grace period.
     */
    private int started;
    /**
     * Elapsed clip time at the previous tick; reset to 0 at each stage so the first window check
     * starts from the clip start.
     */
    private double previous;
    /**
     * Whether the expected clip has been seen playing during this stage.
     */
    private boolean seen;
    private LivingEntity target;

    private static WaterfowlSequence sequence() {
        if (!loaded) {
            loaded = true;
            try (InputStream stream = Class.forName("com.bk.arts.art.RosterAnimations", false,
                    WaterfowlChain.class.getClassLoader()).getResourceAsStream(
                            "/assets/bks_weapon_arts/weapon_art_roster.json")) {
                // A missing resource is thrown here so the generic handler below logs it.
                if (stream == null) throw new IllegalStateException("Weapon Arts roster resource is missing");
                sequence = WaterfowlSequence.read(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } catch (ClassNotFoundException absent) {
                // No companion mod: the art stays unavailable.
            } catch (Exception | LinkageError unavailable) {
                LogUtils.getLogger().warn(
                        "Cannot read authored Waterfowl sequence; leaving the NPC art unavailable", unavailable);
            }
        }
        return sequence;
    }

    public static boolean available() {
        try {
            WaterfowlSequence data = sequence();
            if (data == null) return false;
            for (WaterfowlSequence.Stage stage : data.stages()) {
                AnimationManager.AnimationAccessor<StaticAnimation> animation =
                        AnimationManager.byKey(stage.animation());
                if (animation == null || animation.get() == null) return false;
            }
            return true;
        } catch (RuntimeException | LinkageError unbound) {
            return false;
        }
    }

    public static boolean holdsWeapon(InvaderEntity self) {
        // Compares the main-hand item's registry id with WEAPON.
        return WEAPON.equals(BuiltInRegistries.f_257033_.m_7981_(self.m_21205_().m_41720_()).toString());
    }

    public void begin(String animation, int now, LivingEntity target) {
        // Any other animation, or unavailable data, leaves the current state untouched.
        if (WaterfowlSequence.ENTRY.equals(animation) && available()) {
            stage = 0;
            started = now;
            previous = 0.0;
            seen = false;
            this.target = target;
        }
    }

    public void clear() {
        stage = -1;
        target = null;
    }

    public boolean tick(InvaderEntity self, Body body, LivingEntity target, int now, ArtPunishMemory memory) {
        if (stage < 0) return false;
        try {
            // The chain ends if the target changed or fails m_6084_, the weapon left the main
            // hand, or the body is staggered or has no patch.
            if (this.target != target || !target.m_6084_() || !holdsWeapon(self)
                    || body.staggered() || body.patch() == null) {
                clear();
                return false;
            }
            WaterfowlSequence.Stage clip = sequence().stages().get(stage);
            AnimationPlayer player = body.patch().getAnimator().getPlayerFor(null);
            AnimationManager.AnimationAccessor<StaticAnimation> accessor =
                    AnimationManager.byKey(clip.animation());
            boolean matches = player != null && player.getAnimation() != null
                    && accessor.registryName().equals(player.getAnimation().registryName());
            if (!matches) {
                // Give the transition time to start before giving up on a clip never seen playing.
                if (!seen && now - started <= Math.ceil(clip.transition() * 20.0) + 2.0) return true;
                clear();
                return false;
            }
            seen = true;
            double current = player.getElapsedTime();
            // Elapsed time going backwards means the clip restarted or was replaced, so the chain
            // ends.
            if (!Double.isFinite(current) || current < previous) {
                clear();
                return false;
            }
            // Only stages 0 and 1 can advance, and only when a follow-up window is crossed between
            // the previous and current elapsed times.
            if (stage < 2 && clip.follows(previous, current)) {
                AnimationManager.AnimationAccessor<StaticAnimation> next =
                        AnimationManager.byKey(sequence().stages().get(stage + 1).animation());
                if (!body.followWaterfowl(accessor, next)) {
                    clear();
                    return false;
                }
                // Each advance is reported to the punish memory as a fresh observation of the
                // invader's art.
                memory.begin(self.art()); memory.observe(now, true, false);
                stage++;
                started = now;
                previous = 0.0;
                seen = false;
                self.tally().count("art.waterfowl.stage" + (stage + 1));
                return true;
            }
            previous = current;
            // The final stage stops at its recovery time and earlier ones at their full duration,
            // or sooner if the player reports the end.
            if (player.isEnd() || current >= (stage == 2 ? clip.recovery() : clip.duration())) {
                clear();
                return false;
            }
            return true;
        } catch (RuntimeException | LinkageError unbound) {
            clear();
            return false;
        }
    }
}
