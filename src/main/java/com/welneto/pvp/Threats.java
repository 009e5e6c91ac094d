/*
 * Finds the most imminent danger to one invader and reports whether an archer is aiming at it.
 * scan gathers projectiles and beam-like entities around the invader, predicts a hit time for
 * each, then lets a pending weapon art from PendingArtThreats replace the result if that art lands
 * strictly sooner. Each projectile's position, velocity and tag history live in three maps keyed
 * by entity id, so its tags and gravity estimate build up over successive scans; scan prunes these
 * maps once more than 100 ticks have passed since the last pruning. Beams are recognised by
 * reflection from their class and public methods, cached per class.
 */
package com.welneto.pvp;

import com.welneto.entity.InvaderEntity;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spots incoming projectiles, beams and pending weapon arts, and archers aiming at this invader.
 * Projectiles are stepped forward tick by tick against the invader's box to see whether they hit.
 */
public final class Threats {
    /**
     * Half-size by which the invader's box is grown to collect projectiles and beams; the same box
     * is handed to the pending-art scan.
     */
    private static final double RANGE = 24.0;
    /**
     * Number of ticks a projectile is stepped forward; a hit predicted later than this is not
     * reported.
     */
    private static final int HORIZON = 30;

    /**
     * Tags accumulate in a projectile's stored set, so one projectile can carry several, even both
     * FAST and SLOW if its speed changes between scans.
     */
    public enum Tag { FAST, SLOW, LOBBED, HOMING, EXPLOSIVE, WIDE, LOW, BEAM, MAGIC, AREA }

    /** @param ticks ticks until the predicted hit. @param motion the threat's current velocity.
     *  @param side which way it will pass: +1 or -1, picked at random if dead on course. */
    public record Incoming(Entity source, EnumSet<Tag> tags, int ticks, Vec3 motion, int side,
                           String what, int identity) {
        /**
         * Uses the source entity's id as identity, which matches the keys of the per-projectile
         * maps; pending arts pass their own identity instead.
         */
        public Incoming(Entity source, EnumSet<Tag> tags, int ticks, Vec3 motion, int side,
                        String what) {
            this(source, tags, ticks, motion, side, what, source.m_19879_());
        }
    }

    /** A drawn bow or trident, or a loaded crossbow, pointed within 12 degrees of us. */
    public record Aim(LivingEntity archer, Vec3 line) {}

    private final InvaderEntity self;
    /**
     * Position at the previous scan, keyed by id; used to derive motion when the reported velocity
     * is near zero and to tell first sightings apart.
     */
    private final Map<Integer, Vec3> lastPos = new HashMap<>();
    /**
     * Velocity at the previous scan, compared with the current one to estimate gravity and
     * turning.
     */
    private final Map<Integer, Vec3> lastMotion = new HashMap<>();
    /**
     * Tag set per projectile, built once by tagsOf and then extended in place.
     */
    private final Map<Integer, EnumSet<Tag>> tagged = new HashMap<>();
    private final PendingArtThreats pendingArts = new PendingArtThreats();
    /**
     * Tick of the last pruning pass; it starts at 0, so the first scan past tick 100 prunes.
     */
    private int cleanedAt;

    public Threats(InvaderEntity self) {
        this.self = self;
    }

    public @Nullable Incoming scan(int now) {
        // Drops entries whose id no longer resolves to an entity in the level; the other two maps
        // are then trimmed to lastPos keys.
        if (now - cleanedAt > 100) {
            cleanedAt = now;
            lastPos.keySet().removeIf(id -> self.m_9236_().m_6815_(id) == null);
            lastMotion.keySet().retainAll(lastPos.keySet());
            tagged.keySet().retainAll(lastPos.keySet());
        }
        AABB box = self.m_20191_().m_82400_(RANGE);
        Incoming soonest = null;
        for (Entity e : self.m_9236_().m_6249_(self, box,
                other -> other instanceof Projectile || isBeam(other))) {
            Incoming in = isBeam(e) ? beam(e) : projectile((Projectile) e);
            // The strict comparison keeps the first-found threat on ties.
            if (in != null && (soonest == null || in.ticks < soonest.ticks)) soonest = in;
        }
        PendingArtThreats.Incoming pending =
                pendingArts.scan(self, box);
        // A pending art wins only when strictly sooner; it is always WIDE, MAGIC unless physical,
        // and its side is judged from its center.
        if (pending != null && (soonest == null || pending.ticks() < soonest.ticks())) {
            soonest = new Incoming(pending.caster(),
                    pending.physical() ? EnumSet.of(Tag.WIDE) : EnumSet.of(Tag.WIDE, Tag.MAGIC),
                    pending.ticks(), pending.motion(), sideOf(pending.center(), pending.motion()),
                    "bks_weapon_arts:" + pending.effect(), pending.identity());
        }
        return soonest;
    }

    public @Nullable Aim aimedAt() {
        AABB box = self.m_20191_().m_82400_(32.0);
        Vec3 me = self.m_20191_().m_82399_();
        // Returns the first qualifying archer found, not the closest; the filter skips the invader
        // itself, entities failing m_6084_, and any the invader counts as allied.
        for (LivingEntity e : self.m_9236_().m_6443_(LivingEntity.class, box,
                other -> other != self && other.m_6084_() && !self.m_7307_(other))) {
            ItemStack held = e.m_21211_();
            // A bow or trident counts once its use count reaches 12; a crossbow counts if either
            // hand holds a charged one, whatever is currently in use.
            boolean drawn = e.m_6117_() && e.m_21252_() >= 12
                    && (held.m_41720_() instanceof BowItem || held.m_41720_() instanceof TridentItem);
            boolean loaded = false;
            for (ItemStack h : new ItemStack[] {e.m_21205_(), e.m_21206_()})
                if (h.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(h)) loaded = true;
            if (!drawn && !loaded) continue;
            Vec3 eye = e.m_146892_();
            Vec3 look = e.m_20252_(1.0f);
            Vec3 toMe = me.m_82546_(eye);
            // Compares the archer's look vector with the line from its eye to the invader's box
            // center; the returned line is that unnormalized vector.
            if (angle(look, toMe) < 12.0) {
                return new Aim(e, toMe);
            }
        }
        return null;
    }

    private @Nullable Incoming projectile(Projectile p) {
        Entity owner = p.m_19749_();
        // Ignores the invader's own shots and those whose owner is allied in either direction.
        if (owner == self || (owner != null && (self.m_7307_(owner) || owner.m_7307_(self)))) {
            return null;
        }
        int id = p.m_19879_();
        Vec3 pos = p.m_20182_();
        Vec3 was = lastPos.put(id, pos);
        Vec3 motion = p.m_20184_();
        // A reported velocity below 0.01 per tick (squared 1e-4) falls back to the displacement
        // since the last scan, which exists only from the second sighting on.
        if (motion.m_82556_() < 1.0e-4 && was != null) {
            motion = pos.m_82546_(was);
        }
        // Stored before the speed check, so even a stalled projectile keeps its motion history
        // current.
        Vec3 lastM = lastMotion.put(id, motion);
        // A squared speed below 0.0025 means under 0.05 blocks per tick; such projectiles are not
        // treated as threats.
        if (motion.m_82556_() < 0.0025) {
            return null;
        }
        // An ownerless projectile seen for the first time within 2 blocks of the invader is
        // skipped.
        if (owner == null && was == null && pos.m_82557_(self.m_20182_()) < 4.0) {
            return null;
        }
        EnumSet<Tag> tags = tagged.computeIfAbsent(id, key -> tagsOf(p, self));
        double speed = motion.m_82553_();
        double gravity = 0.0;
        if (lastM != null) {
            // Gravity is the drop in vertical speed between scans and never negative. For example,
            // vertical motion going from 0.10 to 0.05 gives 0.05, which with a speed below 1.2
            // marks LOBBED; this assumes one scan per tick.
            gravity = Math.max(0.0, lastM.f_82480_ - motion.f_82480_);
            if (gravity > 0.02 && speed < 1.2) {
                tags.add(Tag.LOBBED);
            }
            Vec3 toMe = self.m_20191_().m_82399_().m_82546_(pos).m_82541_();
            double turn = angle(lastM, motion);
            // HOMING needs a turn of over 4 degrees that also brings the heading closer to the
            // direction of the invader's box center.
            if (turn > 4.0 && angle(motion, toMe) < angle(lastM, toMe)) {
                tags.add(Tag.HOMING);
            }
        }
        if (speed > 1.2) {
            tags.add(Tag.FAST);
        } else if (speed < 0.6) {
            tags.add(Tag.SLOW);
        }
        // Horizontal hit radius is both half-widths plus slack, and the slack is larger for slow
        // shots. For a 0.6-wide invader and a 0.5-wide arrow this is 0.3+0.25+0.8=1.35 below speed
        // 1.2, and 0.85 otherwise.
        double half = self.m_20205_() * 0.5 + p.m_20205_() * 0.5 + (speed < 1.2 ? 0.8 : 0.3);
        // The vertical band runs from half a projectile height below the feet to the top of the
        // head, matching the projectile center tracked in at.
        double feet = self.m_20186_() - p.m_20206_() * 0.5;
        double head = self.m_20186_() + self.m_20206_();
        Vec3 walk = self.m_20184_();
        double cx = self.m_20185_(), cz = self.m_20189_();
        Vec3 at = pos.m_82520_(0.0, p.m_20206_() * 0.5, 0.0);
        Vec3 v = motion;
        // Each step moves the projectile by v, then bends v by gravity, while the invader is
        // extrapolated in a straight line from its current velocity. A hit means within the radius
        // horizontally and within 0.3 of the band vertically.
        for (int t = 1; t <= HORIZON; t++) {
            at = at.m_82549_(v);
            v = v.m_82520_(0.0, -gravity, 0.0);
            double dx = at.f_82479_ - (cx + walk.f_82479_ * t);
            double dz = at.f_82481_ - (cz + walk.f_82481_ * t);
            double dy = at.f_82480_ < feet ? feet - at.f_82480_ : (at.f_82480_ > head ? at.f_82480_ - head : 0.0);
            if (dx * dx + dz * dz < half * half && dy < 0.3) {
                // LOW marks a projectile under one block tall whose predicted center is less than
                // one block above the invader's feet.
                if (p.m_20206_() < 1.0 && at.f_82480_ - self.m_20186_() < 1.0) {
                    tags.add(Tag.LOW);
                }
                // The reported motion and side come from the current velocity and position, not
                // from the simulated ones.
                return new Incoming(p, tags, t, motion, sideOf(pos, motion), nameOf(p.m_6095_()));
            }
            // Stops early once the simulated point is more than 32 blocks from the invader's
            // current position.
            if (at.m_82531_(cx, self.m_20186_(), cz) > 32.0 * 32.0) break;
        }
        return null;
    }

    private @Nullable Incoming beam(Entity e) {
        Vec3 from = beamVec(e, "muzzle");
        Vec3 dir = beamVec(e, "direction");
        double length = beamLength(e);
        if (from == null || dir == null || length <= 0.0) return null;
        // A beam whose muzzle lies within 1.5 blocks of the point one block above the invader's
        // position is ignored.
        if (from.m_82557_(self.m_20182_().m_82520_(0, 1.0, 0)) < 1.5 * 1.5) return null;
        Vec3 mid = self.m_20191_().m_82399_();
        // Projects the box center onto the beam and clamps the result to the beam's length to get
        // the nearest point. For example, muzzle (0,0,0), direction (1,0,0), length 10 and center
        // (4,1,0.5) give t=4 and an offset of about 1.12, under the 1.5 limit for a 0.6-wide
        // invader.
        double t = Mth.m_14008_(mid.m_82546_(from).m_82526_(dir), 0.0, length);
        Vec3 near = from.m_82549_(dir.m_82490_(t));
        double off = near.m_82554_(mid);
        if (off > self.m_20205_() * 0.5 + 1.2) return null;
        EnumSet<Tag> tags = EnumSet.of(Tag.BEAM, Tag.MAGIC);
        // Beams always report a hit in 2 ticks, with the normalized direction given as the motion.
        return new Incoming(e, tags, 2, dir, sideOf(from, dir), nameOf(e.m_6095_()));
    }

    private int sideOf(Vec3 from, Vec3 motion) {
        double rx = self.m_20185_() - from.f_82479_;
        double rz = self.m_20189_() - from.f_82481_;
        // Horizontal cross product of the motion and the vector from the source to the invader;
        // its sign tells which side the path passes. For example, motion (1,0,0) with the invader
        // 1 block along +z gives 1, so the result is +1.
        double cross = motion.f_82479_ * rz - motion.f_82481_ * rx;
        if (Math.abs(cross) < 1.0e-3) return self.m_217043_().m_188499_() ? 1 : -1;
        return cross > 0.0 ? 1 : -1;
    }

    private static double angle(Vec3 a, Vec3 b) {
        double la = a.m_82553_();
        double lb = b.m_82553_();
        // Zero-length vectors give 0 degrees, and the cosine is clamped so rounding cannot push
        // acos out of range and yield NaN.
        if (la < 1.0e-6 || lb < 1.0e-6) return 0.0;
        return Math.toDegrees(Math.acos(Mth.m_14008_(a.m_82526_(b) / (la * lb), -1.0, 1.0)));
    }

    /**
     * Classifies a projectile by its lowercased simple class name and its registry id; MAGIC is
     * only given to types outside the minecraft namespace.
     */
    static EnumSet<Tag> tagsOf(Projectile p, Entity self) {
        EnumSet<Tag> tags = EnumSet.noneOf(Tag.class);
        String cls = p.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        @SuppressWarnings("deprecation")
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(p.m_6095_());
        // Falls back to the class name when the type has no registry id.
        String name = id == null ? cls : id.toString();
        if (p instanceof AbstractHurtingProjectile || cls.contains("fireball")
                || cls.contains("skull") || cls.contains("explos") || cls.contains("bomb")
                || cls.contains("grenade") || cls.contains("meteor") || cls.contains("comet")) {
            tags.add(Tag.EXPLOSIVE);
        }
        if (p.m_20205_() >= 1.2 || cls.contains("surge") || cls.contains("wave")) {
            tags.add(Tag.WIDE);
        }
        if (id != null && !id.m_135827_().equals("minecraft") && (cls.contains("magic")
                || cls.contains("spell") || cls.contains("missile") || cls.contains("orb")
                || cls.contains("surge") || cls.contains("bolt") || cls.contains("ray")
                || name.contains("spell"))) {
            tags.add(Tag.MAGIC);
        }
        return tags;
    }

    /**
     * Registry id of an entity type as text, or "?" when it has none.
     */
    static String nameOf(EntityType<?> type) {
        @SuppressWarnings("deprecation")
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        return id == null ? "?" : id.toString();
    }

    /**
     * Per-class cache of the three beam accessors, filled once per class and shared by all
     * invaders.
     */
    private static final Map<Class<?>, Method[]> BEAM_METHODS = new ConcurrentHashMap<>();
    /**
     * Empty marker cached for classes that are not beams, so their lookup is not repeated.
     */
    private static final Method[] NOT_A_BEAM = new Method[0];

    static boolean isBeam(Entity e) {
        return beamMethods(e).length == 3;
    }

    private static Method[] beamMethods(Entity e) {
        return BEAM_METHODS.computeIfAbsent(e.getClass(), type -> {
            // A beam is a class whose simple name contains "Beam" and that exposes public
            // no-argument muzzle, direction and length methods, stored in that order.
            if (!type.getSimpleName().contains("Beam")) return NOT_A_BEAM;
            try {
                return new Method[] {
                        type.getMethod("muzzle"),
                        type.getMethod("direction"),
                        type.getMethod("length")
                };
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                return NOT_A_BEAM;
            }
        });
    }

    private static @Nullable Vec3 beamVec(Entity e, String which) {
        Method[] m = beamMethods(e);
        try {
            // "muzzle" selects the first method and any other name selects the second; the
            // direction is normalized, and a non-Vec3 result or a failed call gives null.
            Object v = (which.equals("muzzle") ? m[0] : m[1]).invoke(e);
            return v instanceof Vec3 vec ? (which.equals("direction") ? vec.m_82541_() : vec) : null;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    private static double beamLength(Entity e) {
        Method[] m = beamMethods(e);
        try {
            Object v = m[2].invoke(e);
            // Any Number result is accepted; other results or failures give 0, which beam then
            // rejects.
            return v instanceof Number n ? n.doubleValue() : 0.0;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return 0.0;
        }
    }
}
