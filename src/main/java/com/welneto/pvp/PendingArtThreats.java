/*
 * Finds the art hazard predicted to hit the invader soonest, reading the effect classes by
 * reflection. scan asks both quad readers and then the source reader for threats near the cone. It
 * skips casters that are unloaded, the invader itself or allied with it. It walks each remaining
 * hazard's active ticks, at most 30 ahead, and keeps the lowest tick count. Each reader probes its
 * class once, caches its Method handles and stays disabled after any failure. Two per-instance
 * maps give each reported hazard object a stable negative number while it keeps being reported.
 */
package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Optional reader for pending hostile hazard hitboxes published by art effects.
 *
 * <p>The effect classes are looked up reflectively; if they are absent or
 * incompatible the reader quietly reports nothing. For each hazard it checks
 * the invader's projected body at each upcoming tick and returns the soonest
 * unobstructed hit.
 */
final class PendingArtThreats {
    /**
     * The readers are static, so one reader's probe result and failure state are shared by every
     * PendingArtThreats instance.
     */
    private static final Reader BLOOD = new Reader("CursedBloodSlice");
    private static final Reader DEATH = new Reader("DestinedDeathTrail");
    private static final SourceReader SOURCE = new SourceReader();

    /**
     * Keys are the identity objects the effect returns. Each entry lasts only while that object is
     * still reported and accepted in each scan.
     */
    private final Map<Object, Integer> identities = new HashMap<>();
    private final Map<Object, Integer> sourceIdentities = new HashMap<>();
    /**
     * Both maps draw from this one counter, so quad and source hazards never share a number. The
     * first hazard gets -2, the next -3, and so on.
     */
    private int nextIdentity = -2;

    /**
     * Returns null when the level is not a ServerLevel or no hazard reaches the projected body
     * within its window. Calling it also prunes identities that were not seen in this call.
     */
    @Nullable Incoming scan(InvaderEntity self, AABB cone) {
        if (!(self.m_9236_() instanceof ServerLevel level)) return null;
        Set<Object> present = new HashSet<>();
        Incoming best = null;
        // The order matters for ties: best is replaced only on a strictly smaller tick count. So
        // for equal ticks, BLOOD wins over DEATH, and both win over source threats.
        for (Reader reader : List.of(BLOOD, DEATH)) {
            for (Sample sample : reader.read(level, cone, self.m_20148_())) {
                Entity caster = level.m_8791_(sample.key.caster);
                // Only hazards from a loaded caster that is neither the invader nor allied with it count.
                if (caster == null || caster == self || self.m_7307_(caster) || caster.m_7307_(self)) continue;
                present.add(sample.identity);
                // A hazard already seen keeps its earlier number. That lets callers recognise the
                // same threat across scans.
                int identity = identities.computeIfAbsent(sample.identity, ignored -> nextIdentity--);
                // This is the last tick the hazard is active, capped at 30. The sum is done in
                // long so a huge remaining cannot overflow. For example, delay 5 and remaining 10
                // give 14, while delay 25 and remaining 20 are capped at 30.
                int end = (int) Math.min(30L, (long) sample.delay + sample.remaining - 1L);
                for (int elapsed = Math.max(0, sample.delay); elapsed <= end; elapsed++) {
                    AABB body = self.m_20191_().m_82383_(self.m_20184_().m_82490_(elapsed));
                    // Ticks where the hazard's shape misses the projected body are skipped. A
                    // disabled reader returns false here, so no hit is recorded.
                    if (!reader.intersects(sample.quad, body)) continue;
                    Vec3 near = reader.closest(sample.quad, body.m_82399_());
                    Vec3 far = reader.obstructionEnd(sample.quad, body);
                    // closest and obstructionEnd return null once the reader has failed, and
                    // finite treats null as unusable.
                    if (!finite(near) || !finite(far)) continue;
                    // A clip against block colliders between the two points, ignoring fluids, that
                    // hits anything means a wall shields the body at this tick. The search then
                    // tries the next tick.
                    if (level.m_45547_(new ClipContext(near, far, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) continue;
                    // The reported center is built from the key's four corner points, not from the
                    // body.
                    Vec3 source = sample.key.first.m_82549_(sample.key.second).m_82549_(sample.key.third).m_82549_(sample.key.fourth).m_82490_(0.25D);
                    Vec3 heading = source.m_82546_(caster.m_20182_());
                    // When the computed heading is below 1e-8 by m_165925_, it carries no
                    // direction. caster.m_20252_(1.0F) is used instead.
                    if (heading.m_165925_() < 1.0E-8D) heading = caster.m_20252_(1.0F);
                    Incoming incoming = new Incoming(caster, identity, elapsed, source, heading, reader.name, false);
                    if (best == null || incoming.ticks < best.ticks) best = incoming;
                    // Only the first hitting tick of each hazard is considered, because later
                    // ticks can never beat it.
                    break;
                }
            }
        }
        // Identities for hazards absent from this scan are dropped. A hazard that returns later
        // gets a fresh, lower number.
        identities.keySet().retainAll(present);
        Set<Object> presentSources = new HashSet<>();
        for (SourceSample sample : SOURCE.read(level, cone, self.m_20148_())) {
            // Same caster rules as above; the caster must also be a living entity that can see the invader.
            if (!(level.m_8791_(sample.caster) instanceof LivingEntity caster)
                    || caster == self || self.m_7307_(caster) || caster.m_7307_(self)
                    || !caster.m_142582_(self)) continue;
            presentSources.add(sample.identity);
            int identity = sourceIdentities.computeIfAbsent(sample.identity, ignored -> nextIdentity--);
            int end = (int) Math.min(30L, (long) sample.delay + sample.remaining - 1L);
            // The loop starts at the raw delay, because SourceReader.read already dropped negative
            // delays. There is no clip check here; the caster's own sight of the invader above
            // stands in for it.
            for (int elapsed = sample.delay; elapsed <= end; elapsed++) {
                AABB body = self.m_20191_().m_82383_(self.m_20184_().m_82490_(elapsed));
                if (!SOURCE.intersects(sample.nativeShape, body)) continue;
                Vec3 heading = sample.center.m_82546_(caster.m_20182_());
                if (heading.m_165925_() < 1.0E-8D) heading = caster.m_20252_(1.0F);
                Incoming incoming = new Incoming(caster, identity, elapsed, sample.center, heading, sample.kind, sample.physical);
                if (best == null || incoming.ticks < best.ticks) best = incoming;
                break;
            }
        }
        // Same pruning as for quad hazards, but on the separate source map.
        sourceIdentities.keySet().retainAll(presentSources);
        return best;
    }

    /**
     * Null counts as not finite, which lets one check cover both a failed reflective call and NaN
     * or infinite coordinates.
     */
    private static boolean finite(@Nullable Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    /**
     * The effect name is part of the key, so identical corners from the two effects never compare
     * equal.
     */
    private record Key(String effect, UUID caster, Vec3 first, Vec3 second, Vec3 third, Vec3 fourth) {}

    /**
     * This is the result handed to callers. identity is the negative per-instance number, ticks
     * the first hitting tick, and physical is always false for quad hazards.
     */
    record Incoming(Entity caster, int identity, int ticks, Vec3 center, Vec3 motion,
            String effect, boolean physical) {}

    /**
     * quad holds the effect's own threat object, so later intersects, closest and obstructionEnd
     * calls run against it.
     */
    private record Sample(Object identity, Key key, Object quad, int delay, int remaining) {}
    private record SourceSample(Object identity, UUID caster, String kind, Vec3 center, int delay,
            int remaining, boolean physical, Object nativeShape) {}

    /**
     * Reads circle-like threats from one effect class. Unlike Reader, it has no corner points and
     * no closest or obstructionEnd lookups.
     */
    private static final class SourceReader {
        /**
         * probed is set before the lookups start, so probing runs at most once. failed then
         * short-circuits every later call.
         */
        boolean probed;
        boolean failed;
        Method pending;
        Method identity;
        Method caster;
        Method kind;
        Method center;
        Method delay;
        Method remaining;
        Method physical;
        Method radius;
        Method intersects;

        /**
         * A missing class or method disables the reader silently, as an expected absence. Any
         * other runtime or linkage error is logged once through fail.
         */
        private boolean available() {
            if (failed) return false;
            if (probed) return true;
            probed = true;
            try {
                ClassLoader loader = PendingArtThreats.class.getClassLoader();
                // initialize is false, so probing does not run the effect class's static
                // initialisers.
                Class<?> owner = Class.forName("com.bk.arts.vfx.effect.SourceArtEffects", false, loader);
                Class<?> sample = Class.forName("com.bk.arts.vfx.effect.SourceArtEffects$Threat", false, loader);
                pending = owner.getMethod("pendingThreats", ServerLevel.class, AABB.class, UUID.class);
                identity = sample.getMethod("identity");
                caster = sample.getMethod("caster");
                kind = sample.getMethod("kind");
                center = sample.getMethod("center");
                delay = sample.getMethod("ticksUntilHit");
                remaining = sample.getMethod("activeTicksRemaining");
                physical = sample.getMethod("physical");
                radius = sample.getMethod("radius");
                intersects = sample.getMethod("intersects", AABB.class);
                return true;
            } catch (ClassNotFoundException | NoSuchMethodException absent) {
                failed = true;
                return false;
            } catch (RuntimeException | LinkageError incompatible) {
                fail(incompatible);
                return false;
            }
        }

        /**
         * The effect's pendingThreats is static, hence the null receiver.
         */
        List<SourceSample> read(ServerLevel level, AABB cone, UUID victim) {
            if (!available()) return List.of();
            try {
                Object raw = pending.invoke(null, level, cone, victim);
                if (!(raw instanceof Iterable<?> iterable)) return List.of();
                List<SourceSample> result = new ArrayList<>();
                for (Object mirror : iterable) {
                    // Each accessor's result is cast to the expected type. A wrong type throws
                    // ClassCastException, caught below, which disables this reader for good.
                    int wait = ((Number) delay.invoke(mirror)).intValue();
                    int left = ((Number) remaining.invoke(mirror)).intValue();
                    double size = ((Number) radius.invoke(mirror)).doubleValue();
                    // Threats that have already passed, are inactive, or have a negative or
                    // non-finite radius are dropped. The radius is read only for this check.
                    if (wait < 0 || left <= 0 || !Double.isFinite(size) || size < 0.0D) continue;
                    Object id = identity.invoke(mirror);
                    UUID source = (UUID) caster.invoke(mirror);
                    String label = (String) kind.invoke(mirror);
                    Vec3 origin = (Vec3) center.invoke(mirror);
                    if (id == null || source == null || label == null || label.isEmpty() || !finite(origin)) continue;
                    // physical counts only when the accessor returns Boolean.TRUE; null or any
                    // other value means false.
                    result.add(new SourceSample(id, source, label, origin, wait, left, Boolean.TRUE.equals(physical.invoke(mirror)), mirror));
                }
                return result;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                fail(incompatible);
                return List.of();
            }
        }

        /**
         * After a failure this returns false without calling the effect again.
         */
        boolean intersects(Object mirror, AABB body) {
            if (failed) return false;
            try {
                return Boolean.TRUE.equals(intersects.invoke(mirror, body));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                fail(incompatible);
                return false;
            }
        }

        /**
         * The warning is logged only on the first failure; after that the flag alone keeps the
         * reader off.
         */
        private void fail(Throwable cause) {
            if (!failed) BksInvaders.LOGGER.warn("[invaders] SourceArtEffects pending-hitbox API unavailable; ordinary attacks remain readable: {}", cause.toString());
            failed = true;
        }
    }

    private static final class Reader {
        final String name;
        boolean probed;
        boolean failed;
        Method pending;
        Method identity;
        Method caster;
        Method first;
        Method second;
        Method third;
        Method fourth;
        Method delay;
        Method remaining;
        Method radius;
        Method intersects;
        Method closest;
        Method obstructionEnd;

        Reader(String name) {
            this.name = name;
        }

        /**
         * Same probe rules as SourceReader.available. The class name comes from name, and the
         * threat type is its nested ExactThreat.
         */
        private boolean available() {
            if (failed) return false;
            if (probed) return true;
            probed = true;
            try {
                ClassLoader loader = PendingArtThreats.class.getClassLoader();
                String prefix = "com.bk.arts.vfx.effect.";
                Class<?> owner = Class.forName(prefix + name, false, loader);
                Class<?> sample = Class.forName(prefix + name + "$ExactThreat", false, loader);
                pending = owner.getMethod("pendingThreats", ServerLevel.class, AABB.class, UUID.class);
                identity = sample.getMethod("identity");
                caster = sample.getMethod("caster");
                first = sample.getMethod("a");
                second = sample.getMethod("b");
                third = sample.getMethod("c");
                fourth = sample.getMethod("d");
                delay = sample.getMethod("ticksUntilHit");
                remaining = sample.getMethod("activeTicksRemaining");
                radius = sample.getMethod("radius");
                intersects = sample.getMethod("intersects", AABB.class);
                closest = sample.getMethod("closest", Vec3.class);
                obstructionEnd = sample.getMethod("obstructionEnd", AABB.class);
                return true;
            } catch (ClassNotFoundException | NoSuchMethodException absent) {
                failed = true;
                return false;
            } catch (RuntimeException | LinkageError incompatible) {
                fail(incompatible);
                return false;
            }
        }

        /// @return active samples with a caster and four finite corner points.
        List<Sample> read(ServerLevel level, AABB cone, UUID victim) {
            if (!available()) return List.of();
            try {
                List<Sample> result = new ArrayList<>();
                Object value = pending.invoke(null, level, cone, victim);
                if (!(value instanceof Iterable<?> iterable)) return List.of();
                for (Object mirror : iterable) {
                    // The key is built before any filtering, so a null caster or corner point
                    // reaches the checks below rather than throwing here.
                    Key key = new Key(name, (UUID) caster.invoke(mirror), (Vec3) first.invoke(mirror),
                            (Vec3) second.invoke(mirror), (Vec3) third.invoke(mirror),
                            (Vec3) fourth.invoke(mirror));
                    int wait = ((Number) delay.invoke(mirror)).intValue();
                    int left = ((Number) remaining.invoke(mirror)).intValue();
                    double r = ((Number) radius.invoke(mirror)).doubleValue();
                    if (wait < 0 || left <= 0 || !Double.isFinite(r) || r < 0.0D) continue;
                    Object id = identity.invoke(mirror);
                    if (id == null || key.caster == null || !finite(key.first) || !finite(key.second)
                            || !finite(key.third) || !finite(key.fourth)) continue;
                    result.add(new Sample(id, key, mirror, wait, left));
                }
                return result;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                fail(incompatible);
                return List.of();
            }
        }

        boolean intersects(Object mirror, AABB body) {
            if (failed) return false;
            try {
                return Boolean.TRUE.equals(intersects.invoke(mirror, body));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                fail(incompatible);
                return false;
            }
        }

        /**
         * Returns null after a failure or on error. scan treats that as unusable and skips the
         * tick.
         */
        @Nullable Vec3 closest(Object mirror, Vec3 target) {
            if (failed) return null;
            try {
                return (Vec3) closest.invoke(mirror, target);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                fail(incompatible);
                return null;
            }
        }

        /**
         * Returns the far end of the clip that scan tests for blocks, or null on failure, with the
         * same handling as closest.
         */
        @Nullable Vec3 obstructionEnd(Object mirror, AABB target) {
            if (failed) return null;
            try {
                return (Vec3) obstructionEnd.invoke(mirror, target);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                fail(incompatible);
                return null;
            }
        }

        /**
         * Only the first failure is logged, and the log names which effect broke. After that,
         * every method of this reader returns its empty result.
         */
        void fail(Throwable cause) {
            if (!failed) BksInvaders.LOGGER.warn("[invaders] {} pending-hitbox API unavailable; ordinary attacks remain readable: {}", name, cause.toString());
            failed = true;
        }
    }
}
