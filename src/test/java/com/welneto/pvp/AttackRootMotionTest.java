/*
 * Runs a self-duel between two identical invaders in a JVM of its own, whose main puts a tick
 * listener on the event bus before starting the launcher. At each server tick end the listener
 * probes every invader swinging on the ground and prints one [rootmotion] line with the clipped
 * push. The test parses those lines and checks the inward motion against the contact gap before
 * the catch peak, and against the full push after it.
 */
package com.welneto.pvp;

import static org.junit.jupiter.api.Assertions.*;

import com.welneto.entity.InvaderEntity;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Two invaders of the self-duel harness fight; on every tick of their swings, the root motion their mixin
 * would clip (2 blocks straight at the target, 0.1 up) goes through {@link AttackRootMotion#clip}.
 */
class AttackRootMotionTest {
    /**
     * One group per field of probe's output, in the same order; \S+ also takes Infinity or NaN,
     * which parseDouble reads.
     */
    private static final Pattern LINE = Pattern.compile(
            "\\[rootmotion\\] elapsed (\\S+) peak (\\S+) distance (\\S+) gap (\\S+) inward (\\S+) up (\\S+) side (\\S+) target (\\S+) player (\\S+)");

    /** Started in a JVM of its own: the probe below, then the launcher. */
    public static final class Run {
        public static void main(String[] args) throws Exception {
            // Registered before Launcher.main so the listener is on the bus before the server
            // starts ticking; only the END phase probes.
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
                if (e.phase != TickEvent.Phase.END) return;
                for (ServerLevel level : e.getServer().m_129785_())
                    for (Entity x : level.m_8583_()) if (x instanceof InvaderEntity self) probe(self);
            });
            Launcher.main(args);
        }
    }

    private static void probe(InvaderEntity self) {
        Move move = self.body().current();
        LivingEntity target = self.m_5448_();
        // Only grounded, unstaggered invaders in a non-airborne swing at a living target print a
        // line, and only when the catch peak is finite, so every parsed peak is a number.
        if (move == null || target == null || !target.m_6084_() || !self.body().swinging() || !self.grounded()
                || self.body().staggered() || move.role.airborne() || !Float.isFinite(move.profile.catchPeak())) return;
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(self, LivingEntityPatch.class);
        double dx = target.m_20185_() - self.m_20185_(), dz = target.m_20189_() - self.m_20189_();
        // Unit vector from invader to target in the horizontal plane.
        double distance = Math.hypot(dx, dz), nx = dx / distance, nz = dz / distance;
        Vec3 push = new Vec3(nx * 2, 0.1, nz * 2);
        AABB box = target.m_20191_();
        // The target is treated as a radius of half its wider horizontal side, with its bottom and
        // top measured from the invader's feet.
        double gap = move.profile.minimumContactGap(move.animation.get(), patch, Math.max(box.m_82362_(), box.m_82385_()) * 0.5,
                box.f_82289_ - self.m_20186_(), box.f_82292_ - self.m_20186_());
        Vec3 out = AttackRootMotion.clip(patch, move.animation.get(), push);
        var player = self.m_9236_().m_6907_().get(0);
        // Clipping the same push with the first player's patch must return the very same Vec3
        // instance, showing that a player's motion passes through untouched.
        boolean untouched = AttackRootMotion.clip(EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class), move.animation.get(), push) == push;
        // inward projects the clipped motion on the unit vector and side on its perpendicular; an
        // unclipped push gives inward 2 and side 0.
        System.out.println(String.format(Locale.ROOT, "[rootmotion] elapsed %.6f peak %.6f distance %.6f gap %.6f inward %.6f up %.6f side %.6f target %s player %s",
                self.body().elapsed(), move.profile.catchPeak(), distance, gap, out.f_82479_ * nx + out.f_82481_ * nz,
                out.f_82480_, out.f_82479_ * nz - out.f_82481_ * nx, self.duelGoal().opp.action, untouched));
    }

    @Test
    void swingsStopAtTheContactGapUntilTheCatchPeak() throws Exception {
        String side = "straight_sword:berserker:10:powerstance";
        String out = Session.runMain(Run.class.getName(), Files.createTempDirectory("bks_rootmotion"), "",
                List.of("bksinvaders.selfduel=true", "bksinvaders.selfduel.log=false", "bksinvaders.selfduel.spec=" + side + "," + side),
                "tick 300");
        Matcher m = LINE.matcher(out);
        int before = 0, after = 0;
        while (m.find()) {
            double elapsed = Double.parseDouble(m.group(1)), peak = Double.parseDouble(m.group(2));
            double distance = Double.parseDouble(m.group(3)), gap = Double.parseDouble(m.group(4));
            double inward = Double.parseDouble(m.group(5));
            assertEquals(0.1, Double.parseDouble(m.group(6)), 1e-9, "vertical motion kept");
            assertEquals(0.0, Double.parseDouble(m.group(7)), 1e-5, "no sideways motion added");
            assertEquals("true", m.group(9), "a player's own motion is never clipped");
            // Before the peak, with a finite gap and the opponent not rolling, inward must be
            // distance minus gap clamped to 0..2: distance 3.2 and gap 1.5 give 1.7, distance 1.0
            // gives 0, and distance 5 gives 2.
            if (elapsed <= peak && Double.isFinite(gap) && !m.group(8).equals("ROLL")) {
                before++;
                assertEquals(Math.min(2.0, Math.max(0.0, distance - gap)), inward, 1e-5, m.group());
            } else if (elapsed > peak + 1e-3) {
                after++;
                assertEquals(2.0, inward, 1e-5, "past the catch peak: " + m.group());
            }
        }
        assertTrue(before > 0 && after > 0, "swings seen: " + before + " before, " + after + " after the peak\n" + out);
    }
}
