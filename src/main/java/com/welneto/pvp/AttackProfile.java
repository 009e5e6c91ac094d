/*
 * Builds a cached profile of an attack animation for one wielder setup: when its hits open and
 * close, and where its blade travels relative to the attacker's root. The static of() keys a weak
 * per-animation cache and calls read(). read() turns phase times and combo-state flags into
 * game-time windows, then has geometry(), sweepOf() and peakPath() sample collider poses over clip
 * time. Collider shapes are read reflectively through tipOf() and boxOf(), and read failures are
 * caught and turned into null or a default. Instance methods then answer timing and clearance
 * questions against this data, and prepareJumpSweep() adds timed boxes once per profile.
 */
package com.welneto.pvp;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.AttackAnimation;

/**
 * The readable schedule and body-space geometry of a contact move.
 *
 * <p>Geometry is sampled from the attack's physical colliders and converted
 * into root-local coordinates every frame.  Therefore root motion and lunges
 * are already included.  The sampler falls back safely when a weapon API is
 * unavailable.
 */
public final class AttackProfile {

    /** Sparse-animation cap: hostile ticks must stay bounded. */
    private static final float SAMPLE_CAP = 4f;
    /** Geometry sampling step in clip seconds. */
    private static final float REACH_STEP = 1f / 120f;

  public enum Sweep {
    /** Mostly sideways travel. */
    HORIZONTAL,
    /** Mostly up-and-down travel. */
    VERTICAL,
    /** Mixed/curved or unclassified paths. */
    DIAGONAL,
    /** Travel along the blade. */
    THRUST
  }

  /** How soon the first contact opens. */
  public enum Speed { FAST, MEDIUM, SLOW }

  /**
   * Text after the last slash of the registry name, or the class name. read() also uses it to
   * force THRUST.
   */
  public final String name;
  /** Contact windows in game time (parallel arrays: one per hit / phase). */
  public final float[] open, close;
  /** Transition time added to clip times to get game time. */
  public final float transition;
  /** Game-time earliest contact and latest contact. */
  public final float contactStart, contactEnd;
  /**
   * Weakly keyed by animation, so an entry can go once its animation is no longer strongly
   * reachable elsewhere. Each inner map holds one lazily built profile per collider, held item and
   * blade-key combination.
   */
  private static final Map<AttackAnimation, Map<Key, AttackProfile>> CACHE =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * The wielder setup a profile was measured for. Record equality compares all three components,
   * and a null collider is a valid key part.
   */
  private record Key(@Nullable Object colliderTemplate, Object itemTemplate,
      String bladeKey) {}

  /** Cached profile of an attack for the patch's held collider, item and
   *  blade; null for an attack without phases. */
  public static @Nullable AttackProfile of(@Nullable AttackAnimation a,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p) {
    // A null animation, or one without phases, has no schedule to read, so nothing is built or
    // cached.
    if (a == null || a.phases == null || a.phases.length == 0) {
      return null;
    }
    yesman.epicfight.api.collider.Collider collider = null;
    // Only the first phase's hand chooses the collider and the held item used in the key.
    try {
      collider = p.getColliderMatching(a.phases[0].hand);
    } catch (RuntimeException ignored) {
      // No matching collider: the key keeps null.
    }
    final yesman.epicfight.api.collider.Collider held = collider;
    final Map<Key, AttackProfile> byItem;
    // The outer lookup runs under the map's own lock, so concurrent callers share one inner map
    // per animation. The inner concurrent map then builds each profile through its own
    // computeIfAbsent.
    synchronized (CACHE) {
      byItem = CACHE.computeIfAbsent(a, ignored -> new ConcurrentHashMap<>());
    }
    // A profile is measured only on the first call for a key. Later calls with another patch but
    // an equal key reuse it.
    return byItem.computeIfAbsent(new Key(held,
            ((net.minecraft.world.entity.LivingEntity) p.getOriginal())
                .m_21120_(a.phases[0].hand).m_41720_(),
            ErBridge.bladeKey(p)),
        k -> read(a, p, held));
  }

  private static AttackProfile read(AttackAnimation a,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      @Nullable yesman.epicfight.api.collider.Collider held) {
    // Transition time shifts clip times into game time. For example, transition 0.1 with preDelay
    // 0.3 and contact 0.5 gives a window open at 0.4 and closed at 0.6.
    float t0 = a.getTransitionTime();
    int n = a.phases.length;
    float[] open = new float[n], close = new float[n];
    // Starts from ErBridge.alwaysLong and turns true if any phase declares LONG, KNOCKDOWN or
    // NEUTRALIZE. A phase with no stun type counts as SHORT.
    boolean longStagger = ErBridge.alwaysLong(a);
    for (int i = 0; i < n; i++) {
      var ph = a.phases[i];
      open[i] = t0 + ph.preDelay;
      close[i] = t0 + ph.contact;
      var st = ph.getProperty(
          yesman.epicfight.api.animation.property.AnimationProperty
              .AttackPhaseProperty.STUN_TYPE).orElse(
              yesman.epicfight.world.damagesource.StunType.SHORT);
      if (st == yesman.epicfight.world.damagesource.StunType.LONG
          || st == yesman.epicfight.world.damagesource.StunType.KNOCKDOWN
          || st == yesman.epicfight.world.damagesource.StunType.NEUTRALIZE) {
        longStagger = true;
      }
    }
    float dur = a.getTotalTime();
    // Evaluate combo flags only from the final contact to the authored clip
    // end, then add the transition back to game time.
    float last = a.phases[n - 1].contact;
    // Both flags are searched in clip time after the last contact. If a flag never turns on, the
    // clip length is used, so the result is the clip end in game time.
    float chain = t0 + firstTrueAfter(a, p, EfCompat.CHAIN_OPEN, last, dur);
    float skill = t0 + firstTrueAfter(a, p, EfCompat.SKILL_OPEN, last, dur);
    // Movement is free from the first probe after the last contact at which MOVEMENT_LOCKED reads
    // false.
    float freeSpaceStart = firstFalseAfter(a, p,
        yesman.epicfight.api.animation.types.EntityState.MOVEMENT_LOCKED,
        last, dur);
    float free = t0 + freeSpaceStart;
    // The same growth array goes to every geometry sampler, so reach, peak box and sweep all
    // describe one enlarged collider.
    double[] grown = ErBridge.heavyStrike(p, a);
    Geometry g = geometry(a, p, held, grown);
    // Geometry is silhouette, not proof of technique: clips named as
    // piercing moves are classified as thrusts whatever they draw like.
    Sweep sweep = g.sweep;
    String name = nameOf(a);
    String clipName = name.toLowerCase(java.util.Locale.ROOT);
    if (clipName.contains("thrust") || clipName.contains("piercer")
        || clipName.contains("stab") || clipName.contains("lunge")) {
      sweep = Sweep.THRUST;
    }
    // The total is the clip length plus the transition, which is the game time at which the clip
    // ends.
    return new AttackProfile(name,
        open, close, t0, chain, skill, free, t0 + dur,
        g.reach, g.carry, g.heightAtReach, sweep, longStagger, g.heightAtPeak,
        g.rising, g.lowSide, g.box, g.sweepSamples, g.rightSign);
  }

  private static float firstTrueAfter(AttackAnimation a,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      yesman.epicfight.api.animation.types.EntityState.StateFactor<Boolean> s,
      float contactEnd, float dur) {
    // Probes every 0.05 s from the last contact to the clip end, never past 4 s of clip time. With
    // last contact 0.5 and length 1.2 it probes 0.5, 0.55 … 1.2 and returns the first probe where
    // the flag is true. An unreadable state ends the search with the clip length.
    float safeEnd = Math.min(Math.max(dur, contactEnd), SAMPLE_CAP);
    for (float t = Math.max(0f, contactEnd);
        t <= safeEnd + 1e-4f; t += .05f) {
      Boolean state = state(a, p, s, t);
      if (state == null) {
        return dur;
      }
      if (state) {
        return t;
      }
    }
    return dur;
  }

  /**
   * Mirror of firstTrueAfter that stops at the first probe where the flag reads false. A flag
   * still true at the cap, or an unreadable one, yields the clip length.
   */
  private static float firstFalseAfter(AttackAnimation a,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      yesman.epicfight.api.animation.types.EntityState.StateFactor<Boolean> s,
      float contactEnd, float dur) {
    float safeEnd = Math.min(Math.max(dur, contactEnd), SAMPLE_CAP);
    for (float t = Math.max(0f, contactEnd);
        t <= safeEnd + 1e-4f; t += .05f) {
      Boolean state = state(a, p, s, t);
      if (state == null) {
        return dur;
      }
      if (!state) {
        return t;
      }
    }
    return dur;
  }

  /**
   * Any runtime or linkage failure from the state query becomes null, which both searchers treat
   * as reaching the clip end.
   */
  private static @Nullable Boolean state(AttackAnimation a,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      yesman.epicfight.api.animation.types.EntityState.StateFactor<Boolean> s,
      float time) {
    try {
      return a.getState(s, p, time);
    } catch (RuntimeException | LinkageError ex) {
      return null;
    }
  }

  /**
   * Intermediate result of geometry(). box is the four-value peak box and sweepSamples the
   * stride-8 sweep, and both are null when they could not be measured.
   */
  private record Geometry(float reach, float carry, float heightAtReach,
      Sweep sweep, float heightAtPeak, boolean rising,
      int lowSide, @Nullable float[] box, @Nullable float[] sweepSamples,
      float rightSign) {}

  /**
   * Debug trace of the first collider's tip over the clip.  Each row lists
   * clip time, game time, the tip's forward/up/side position relative to the
   * attacker's start, how far the body has stepped, and whether a hit window
   * is open.
   */
  public static java.util.List<String> trace(AttackAnimation a,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      float step) {
    java.util.List<String> rows = new java.util.ArrayList<>();
    yesman.epicfight.api.model.Armature armature;
    yesman.epicfight.api.collider.Collider held;
    // An armature failure yields no rows, while a missing held collider is tolerated.
    try {
      armature = p.getArmature();
      held = null;
      try {
        held = p.getColliderMatching(a.phases[0].hand);
      } catch (RuntimeException ignored) {
        // The joint collider itself still has enough information to report.
      }
    } catch (RuntimeException ex) {
      return rows;
    }
    // Only the first collider pair of the first phase that has any is traced.
    AttackAnimation.JointColliderPair pair = null;
    for (var ph : a.phases) {
      if (ph.getColliders() != null && ph.getColliders().length > 0) {
        pair = ph.getColliders()[0];
        break;
      }
    }
    if (armature == null || pair == null || pair.getFirst() == null) {
      return rows;
    }
    yesman.epicfight.api.animation.Joint j = pair.getFirst();
    yesman.epicfight.api.collider.Collider part =
        pair.getSecond() != null ? pair.getSecond() : held;
    // The tip is read without growth, so the trace shows the collider at its plain size.
    Vec3 local = part == null ? null : tipOf(part, p, j, null);
    if (local == null) {
      return rows;
    }
    float p0 = rootForward(a, 0);
    float transition = a.getTransitionTime();
    // At most 8 s of clip time is traced; a non-finite length traces clip time zero only.
    float end = Float.isFinite(a.getTotalTime())
        ? Math.min(a.getTotalTime(), 8f) : 0f;
    // step must be positive, otherwise t never advances.
    for (float t = 0; t <= end + 1e-4f; t += step) {
      Vec3 tip;
      try {
        tip = yesman.epicfight.api.utils.math.OpenMatrix4f.transform(
            armature.getBoundTransformFor(a.getRawPose(t), j), local);
      } catch (RuntimeException ex) {
        // A pose that cannot be evaluated ends the trace, keeping the rows already written.
        return rows;
      }
      boolean inHit = false;
      for (var ph : a.phases) {
        // Windows are tested in clip time against preDelay and contact with a 1e-4 tolerance, not
        // against the game-time open and close arrays.
        inHit |= t >= ph.preDelay - 1e-4f && t <= ph.contact + 1e-4f;
      }
      rows.add(String.format(java.util.Locale.ROOT,
          "clip %.2f  game %.2f  tip forward %5.2f  up %5.2f  side %5.2f  "
              + "body stepped %.2f  %s", t, t + transition, -tip.f_82481_ - p0,
          tip.f_82480_, tip.f_82479_, rootForward(a, t) - p0,
          inHit ? "<- HIT WINDOW" : ""));
    }
    return rows;
  }

  private static float sampleStart(
      yesman.epicfight.api.animation.types.AttackAnimation.Phase phase) {
    // A negative or non-finite preDelay starts sampling at clip time zero.
    return Float.isFinite(phase.preDelay) ? Math.max(0f, phase.preDelay) : 0f;
  }

  private static float sampleEnd(AttackAnimation animation,
      yesman.epicfight.api.animation.types.AttackAnimation.Phase phase) {
    // The end is the contact time, limited to the clip length and then to 4 s after start.
    // preDelay 0.2, contact 6.0 and length 10 give 6.0, then 4.2. A non-finite contact collapses
    // to the start, giving one sample.
    float start = sampleStart(phase);
    float end = Float.isFinite(phase.contact) ? phase.contact : start;
    float duration = animation.getTotalTime();
    if (Float.isFinite(duration) && duration > 0f) {
      end = Math.min(end, Math.max(start, duration));
    }
    // Sparse custom animations must never keep every hostile tick alive for
    // seconds.
    return Math.min(end, start + SAMPLE_CAP);
  }

  private static Geometry geometry(AttackAnimation a, yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      @Nullable yesman.epicfight.api.collider.Collider held, @Nullable double[] grown) {
    yesman.epicfight.api.model.Armature armature;
    try {
      armature = p.getArmature();
    } catch (RuntimeException ignored) {
      armature = null;
    }
    // p0 is the root's forward offset at clip start, and every forward value below is measured
    // from it.
    float p0 = rootForward(a, 0);
    float last = a.phases[a.phases.length - 1].contact;
    // Carry is how far the body has stepped by the last phase's contact. It is raised to zero when
    // stored.
    float carry = rootForward(a, last) - p0;

    // bestFwd starts at zero, so only a tip ahead of the starting position records a reach. If
    // none is ahead, reach stays 0 and heightAtReach stays 1.
    float bestFwd = 0, bestY = 1.0f;
    float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
    float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    float minF = Float.MAX_VALUE, maxF = -Float.MAX_VALUE; // travel is relative
    boolean any = false;
    if (armature != null) {
      for (var phase : a.phases) {
        var colliders = phase.getColliders();
        if (colliders == null) {
          continue;
        }
        for (var pair : colliders) {
          yesman.epicfight.api.animation.Joint joint = pair.getFirst();
          yesman.epicfight.api.collider.Collider part =
              pair.getSecond() != null ? pair.getSecond() : held;
          if (joint == null || part == null) {
            continue;
          }
          Vec3 local = tipOf(part, p, joint, grown);
          if (local == null) {
            continue;
          }
          boolean root = joint.equals(armature.rootJoint);
          float phaseEnd = sampleEnd(a, phase);
          for (float t = sampleStart(phase); t <= phaseEnd + 1e-4f;
              t += REACH_STEP) {
            Vec3 tip;
            if (root) {
              // A root-bound collider moves only with the root's forward travel.
              tip = new Vec3(local.f_82479_, local.f_82480_,
                  local.f_82481_ - rootForward(a, t));
            } else {
              Pose sampled;
              yesman.epicfight.api.utils.math.OpenMatrix4f m;
              try {
                sampled = a.getRawPose(t);
                m = armature.getBoundTransformFor(sampled, joint);
                tip = yesman.epicfight.api.utils.math.OpenMatrix4f
                    .transform(m, local);
              } catch (RuntimeException ignored) {
                // Sparse or remapped pose data: stop this joint only.  The
                // timing windows remain independently available.
                break;
              }
            }
            // Root marches toward -Z; flip so forward is positive.
            float fwd = (float) -tip.f_82481_ - p0;
            any = true;
            // Keeps the height of the furthest-forward sample; a later sample replaces it only
            // when strictly further.
            if (fwd > bestFwd) {
              bestFwd = fwd;
              bestY = (float) tip.f_82480_;
            }
            minX = Math.min(minX, (float) tip.f_82479_);
            maxX = Math.max(maxX, (float) tip.f_82479_);
            minY = Math.min(minY, (float) tip.f_82480_);
            maxY = Math.max(maxY, (float) tip.f_82480_);
            minF = Math.min(minF, fwd);
            maxF = Math.max(maxF, fwd);
          }
        }
      }
    }
    if (!any) {
      // No measurable tip: a conservative default reach, geometry unknown
      // -> DIAGONAL.
      return new Geometry(3.5f + Math.max(0, carry),
          Math.max(0, carry), 1f, Sweep.DIAGONAL, 1f, false, 0, null, null,
          1f);
    }
    Sweep sweep;
    
    // Spans over every sampled tip. Lateral 2.0 with vertical 0.5 gives HORIZONTAL because 2.0 >
    // 0.75. Forward travel 1.5 with lateral 0.4 and vertical 0.3 gives THRUST because 1.5 > 0.48
    // and both spans are under 1.
    float lateral = maxX - minX, vertical = maxY - minY;
    float travel = maxF - minF;
    if (travel > 1.2f * Math.max(lateral, vertical)
        && lateral < 1.0f && vertical < 1.0f) {
      sweep = Sweep.THRUST;
    } else if (lateral > 1.5f * vertical) {
      sweep = Sweep.HORIZONTAL;
    } else if (vertical > 1.5f * lateral) {
      sweep = Sweep.VERTICAL;
    } else {
      sweep = Sweep.DIAGONAL;
    }

    // When the first hit's start and peak can be measured, its own motion can override the
    // whole-clip class chosen above.
    Vec3[] peakPath = armature == null ? null
        : peakPath(a, armature, held, p, grown);
    float heightAtPeak = bestY;
        boolean rising = false;
    int lowSide = 0;
    if (peakPath != null) {
      Vec3 tail = peakPath[0];
      Vec3 tip = peakPath[1];
      heightAtPeak = (float) tip.f_82480_;
      Vec3 motion = tip.m_82546_(tail);
      // The motion is split along and across the hilt-to-tip axis. Motion (0.6, 0.1, 0) with the
      // blade along Z has no along part, and horizontal 0.6 beats 1.5 × 0.1, so the cut is
      // HORIZONTAL. Motion under 0.05 keeps the earlier class.
      if (motion.m_82553_() >= .05d && peakPath[3] != null) {
        Vec3 bladeAxis = tip.m_82546_(peakPath[3]);
        Vec3 grip = bladeAxis.m_82556_() < 1e-6d
            ? Vec3.f_82478_ : bladeAxis.m_82541_();
        double along = Math.abs(motion.m_82526_(grip));
        Vec3 across = motion.m_82546_(grip.m_82490_(motion.m_82526_(grip)));
        double horizontal = Math.sqrt(across.f_82479_ * across.f_82479_
            + across.f_82481_ * across.f_82481_);
        double up = Math.abs(across.f_82480_);
        if (along > 1.2d * across.m_82553_()) {
          sweep = Sweep.THRUST;
        } else if (horizontal > 1.5d * up) {
          sweep = Sweep.HORIZONTAL;
        } else if (up > 1.5d * horizontal) {
          sweep = Sweep.VERTICAL;
        } else {
          sweep = Sweep.DIAGONAL;
        }
      }
      // Rising compares the tip's height at the peak with its height at the hit's start, whatever
      // the sweep.
      rising = tip.f_82480_ > tail.f_82480_;
      // Takes the lower of the two tip points and multiplies the sign of its X by the shoulder's X
      // sign, so +1 means the low end lies on the right arm's side. A shoulder at X zero counts as
      // positive.
      if (sweep == Sweep.DIAGONAL && peakPath[2] != null) {
        Vec3 lowTail = tail.f_82480_ <= tip.f_82480_ ? tail : tip;
        double rightSide = Math.signum(peakPath[2].f_82479_);
        double lowSideX = Math.signum(lowTail.f_82479_) * (rightSide == 0 ? 1 : rightSide);
        lowSide = lowSideX > 0 ? 1 : lowSideX < 0 ? -1 : 0;
      }
    }
    // The peak box needs the near end, which exists only when boxOf found an OBB.
    float[] peakBox = peakPath != null && peakPath.length >= 6
        && peakPath[4] != null ? peakBox(a, peakPath) : null;
    // Defaults to 1 when there is no Arm_R joint or its X is zero.
    float rightSign = peakPath != null && peakPath[2] != null
        && peakPath[2].f_82479_ != 0 ? (float) Math.signum(peakPath[2].f_82479_) : 1f;
    float[] samples = armature == null ? null
        : sweepOf(a, armature, held, p, grown);
    return new Geometry(bestFwd, Math.max(0, carry), bestY, sweep,
        heightAtPeak, rising, lowSide, peakBox, samples, rightSign);
  }

  /** Root-relative swept collider samples.  Layout: 8 floats/sample:
   *  {@code gameTime, rootForward, nearX, nearZ, nearTopY, tipX, tipZ, tipTopY}.
   *  Rotated-OBB extents are added to the heights; an unmeasurable collider
   *  returns null. */
  private static final int SWEEP_STRIDE = 8;

  /**
   * The collider of the phase with the earliest preDelay, its first pair, must be measurable, and
   * each phase is sampled with its own first pair. Root-bound or unmeasurable colliders give null.
   */
  private static @Nullable float[] sweepOf(AttackAnimation a,
      yesman.epicfight.api.model.Armature armature,
      @Nullable yesman.epicfight.api.collider.Collider held,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      @Nullable double[] grown) {
    // The earliest phase by preDelay decides whether any sweep is recorded at all.
    AttackAnimation.Phase first = a.phases[0];
    for (var phase : a.phases) {
      if (phase.preDelay < first.preDelay) first = phase;
    }
    var pairs = first.getColliders();
    if (pairs == null || pairs.length == 0 || pairs[0].getFirst() == null) {
      return null;
    }
    yesman.epicfight.api.animation.Joint joint = pairs[0].getFirst();
    yesman.epicfight.api.collider.Collider part = pairs[0].getSecond() != null
        ? pairs[0].getSecond() : held;
    if (part == null || joint.equals(armature.rootJoint)) {
      // Not measurable.
      return null;
    }
    Box box = boxOf(part, p, joint, grown);
    if (box == null) {
      return null;
    }
    float gameOffset = a.getTransitionTime();
    float p0 = rootForward(a, 0);
    java.util.List<Float> out = new java.util.ArrayList<>();
    // A phase with colliders switches to its own first pair, and one without keeps the previous
    // joint and box. Any unmeasurable pair discards the whole sweep.
    for (var phase : a.phases) {
      var phasePairs = phase.getColliders();
      if (phasePairs != null && phasePairs.length > 0 && phasePairs[0].getFirst() != null) {
        joint = phasePairs[0].getFirst();
        part = phasePairs[0].getSecond() != null ? phasePairs[0].getSecond() : held;
        box = part == null || joint.equals(armature.rootJoint)
            ? null : boxOf(part, p, joint, grown);
        if (box == null) {
          return null;
        }
      }
      float end = sampleEnd(a, phase);
      // Sampled at 80 per second, coarser than the 120 per second reach sampler.
      for (float t = sampleStart(phase); t <= end + 1e-4f; t += 1f / 80f) {
        try {
          yesman.epicfight.api.utils.math.OpenMatrix4f m =
              armature.getBoundTransformFor(a.getRawPose(t), joint);
          Vec3 near = yesman.epicfight.api.utils.math.OpenMatrix4f.transform(m, box.near);
          Vec3 tip = yesman.epicfight.api.utils.math.OpenMatrix4f.transform(m, box.tip);
          Vec3 corner = yesman.epicfight.api.utils.math.OpenMatrix4f.transform(m, box.center);
          // Vertical span the rotated OBB cross-section adds above the blade
          // line: both half-extents projected on Y.
          Vec3 extHX = box.center.m_82520_(box.halfX, 0, 0);
          Vec3 extHY = box.center.m_82520_(0, box.halfY, 0);
          double upX = Math.abs(
              yesman.epicfight.api.utils.math.OpenMatrix4f.transform(m, extHX).f_82480_
                  - corner.f_82480_);
          double upY = Math.abs(
              yesman.epicfight.api.utils.math.OpenMatrix4f.transform(m, extHY).f_82480_
                  - corner.f_82480_);
          double depth = upX + upY;
          Vec3 stageRoot = rootAt(a, t);
          // Heights stay in model space, while X and Z are taken relative to the root at the same
          // clip time. Radii computed later therefore measure distance from the moving body.
          out.add(gameOffset + t);                         // game time
          out.add(rootForward(a, t) - p0);                 // body stepped
          // Horizontal positions are relative to the animation's own root.
          out.add((float) (near.f_82479_ - stageRoot.f_82479_));  // near end
          out.add((float) (near.f_82481_ - stageRoot.f_82481_));
          out.add((float) (near.f_82480_ + depth));         // near top
          out.add((float) (tip.f_82479_ - stageRoot.f_82479_));   // outer tip
          out.add((float) (tip.f_82481_ - stageRoot.f_82481_));
          out.add((float) (tip.f_82480_ + depth));
        } catch (RuntimeException ignored) {
          return null; // this measurement is unavailable, not narrow
        }
      }
    }
    // Fewer than two samples cannot be interpolated, so the sweep is dropped and callers fall back
    // to the peak box.
    if (out.size() < 2 * SWEEP_STRIDE) {
      return null;
    }
    float[] result = new float[out.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = out.get(i);
    }
    return result;
  }

  /** Top heights and root distances of the blade's near end and tip at the
   *  first hit's peak: {@code {nearTop, nearDistance, tipTop, tipDistance}}. */
  private static float[] peakBox(AttackAnimation a, Vec3[] geometry) {
    // Distances are horizontal from the root at the peak clip time. Both heights add the
    // cross-section depth that peakPath stores at index 5.
    Vec3 tip = geometry[1];
    Vec3 near = geometry[4];
    double halfHeight = geometry[5].f_82480_;
    Vec3 peakForward = rootAt(a, peakClipTime(a));
    double forward = Math.hypot(tip.f_82479_ - peakForward.f_82479_,
        tip.f_82481_ - peakForward.f_82481_);
    double nearForward = Math.hypot(near.f_82479_ - peakForward.f_82479_,
        near.f_82481_ - peakForward.f_82481_);
    return new float[]{(float) (near.f_82480_ + halfHeight), (float) nearForward,
        (float) (tip.f_82480_ + halfHeight), (float) forward};
  }

  /**
   * The peak is 0.05 s after the earliest phase's preDelay, but never after its contact and never
   * before preDelay. With preDelay 0.3: contact 0.6 gives 0.35, contact 0.32 gives 0.32, contact
   * 0.2 gives 0.3.
   */
  private static float peakClipTime(AttackAnimation a) {
    AttackAnimation.Phase first = a.phases[0];
    for (var phase : a.phases) {
      if (phase.preDelay < first.preDelay) {
        first = phase;
      }
    }
    return Math.min(first.preDelay + .05f,
        Math.max(first.preDelay, first.contact));
  }

  /**
   * Translation of the track named Root at this clip time. A missing track or any read failure
   * counts as no root motion.
   */
  private static Vec3 rootAt(AttackAnimation a, float clipTime) {
    try {
      yesman.epicfight.api.animation.TransformSheet sheet =
          a.getTransfroms().get("Root");
      if (sheet == null) {
        return Vec3.f_82478_;
      }
      yesman.epicfight.api.utils.math.Vec3f v =
          sheet.getInterpolatedTranslation(clipTime);
      return new Vec3(v.x, v.y, v.z);
    } catch (RuntimeException ignored) {
      return Vec3.f_82478_;
    }
  }

  /** Model-space blade points of the first hit:
   *  {@code [tip at start, tip at peak, shoulder, hilt, near end, top offset]}. */
  private static @Nullable Vec3[] peakPath(AttackAnimation a,
      yesman.epicfight.api.model.Armature armature,
      @Nullable yesman.epicfight.api.collider.Collider held,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      @Nullable double[] grown) {
    // Uses the same earliest phase and the same peak time as peakClipTime, so peak box and peak
    // height describe one instant.
    AttackAnimation.Phase first = a.phases[0];
    for (var phase : a.phases) {
      if (phase.preDelay < first.preDelay) {
        first = phase;
      }
    }
    var pairs = first.getColliders();
    if (pairs == null || pairs.length == 0 || pairs[0].getFirst() == null) {
      return null;
    }
    yesman.epicfight.api.animation.Joint joint = pairs[0].getFirst();
    yesman.epicfight.api.collider.Collider part = pairs[0].getSecond() != null
        ? pairs[0].getSecond() : held;
    if (part == null || joint.equals(armature.rootJoint)) {
      return null;
    }
    Vec3 local = tipOf(part, p, joint, grown);
    if (local == null) {
      return null;
    }
    // box is null for non-OBB colliders. Then the near end stays null and the depth zero, and
    // peakBox is skipped.
    Box box = boxOf(part, p, joint, grown);
    float start = first.preDelay;
    float end = Math.min(first.preDelay + .05f,
        Math.max(first.preDelay, first.contact));
    try {
      Vec3 tail = yesman.epicfight.api.utils.math.OpenMatrix4f.transform(
          armature.getBoundTransformFor(a.getRawPose(start), joint), local);
      Pose peakPose = a.getRawPose(end);
      yesman.epicfight.api.utils.math.OpenMatrix4f peak =
          armature.getBoundTransformFor(peakPose, joint);
      Vec3 tip = yesman.epicfight.api.utils.math.OpenMatrix4f
          .transform(peak, local);
      Vec3 hilt = yesman.epicfight.api.utils.math.OpenMatrix4f
          .transform(peak, Vec3.f_82478_);
      // The shoulder comes from an empty Pose rather than the animated one, giving a fixed
      // reference for the right-hand side.
      Vec3 shoulder = null;
      if (armature.hasJoint("Arm_R")) {
        shoulder = yesman.epicfight.api.utils.math.OpenMatrix4f
            .transform(armature.getBoundTransformFor(new Pose(),
                armature.searchJointByName("Arm_R")), Vec3.f_82478_);
      }
      Vec3 nearTail = null, halfDepth = Vec3.f_82478_;
      if (box != null) {
        Vec3 peakNear = yesman.epicfight.api.utils.math.OpenMatrix4f
            .transform(peak, box.near);
        Vec3 peakCorner = yesman.epicfight.api.utils.math.OpenMatrix4f
            .transform(peak, box.center);
        double depth = Math.abs( yesman.epicfight.api.utils.math.OpenMatrix4f
            .transform(peak, box.center.m_82520_(box.halfX, 0, 0)).f_82480_ - peakCorner.f_82480_)
            + Math.abs( yesman.epicfight.api.utils.math.OpenMatrix4f
            .transform(peak, box.center.m_82520_(0, box.halfY, 0)).f_82480_ - peakCorner.f_82480_);
        nearTail = peakNear;
        halfDepth = new Vec3(0, depth, 0);
      }
      // Callers depend on this order: 0 tail, 1 tip, 2 shoulder (nullable), 3 hilt, 4 near end
      // (nullable), 5 depth as a Y vector.
      return new Vec3[]{tail, tip, shoulder, hilt, nearTail, halfDepth};
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /** How far the attacker's body has stepped forward at this clip time. */
  private static float rootForward(AttackAnimation a, float clipTime) {
    // Negated because the root advances toward -Z. A missing track reports no travel.
    try {
      yesman.epicfight.api.animation.TransformSheet root =
          a.getTransfroms().get("Root");
      if (root == null) {
        return 0;
      }
      return -root.getInterpolatedTranslation(clipTime).z;
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /** Local-space outer tip of a collider at its joint: the OBB's tip, a line
   *  collider's outer end, or an AABB's outer Z.  Everything is reached
   *  reflectively: an unknown collider class must degrade, never crash the
   *  tick. */
  private static @Nullable Vec3 tipOf(yesman.epicfight.api.collider.Collider c,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      yesman.epicfight.api.animation.Joint j, @Nullable double[] grown) {
    // OBB colliders go through boxOf, so growth applies; the other shapes below ignore grown.
    try {
      Box obb = boxOf(c, p, j, grown);
      if (obb != null) {
        return obb.tip;
      }
      yesman.epicfight.api.collider.Collider t = resolve(c, p, j);
      // Only the first part of a multi-collider is measured.
      if (t instanceof yesman.epicfight.api.collider.MultiCollider) {
        java.util.List<?> parts = (java.util.List<?>) field(
            yesman.epicfight.api.collider.MultiCollider.class, "colliders").get(t);
        if (parts != null && !parts.isEmpty()
            && parts.get(0) instanceof yesman.epicfight.api.collider.Collider cc) {
          t = cc;
        }
      }
      Vec3 start = (Vec3) field(
          yesman.epicfight.api.collider.Collider.class, "modelCenter").get(t);
      // For a line, the end with the larger absolute Z wins. A centre at Z -0.2 plus a vector of Z
      // -1.0 gives an outer end at -1.2, which is returned.
      if (t instanceof yesman.epicfight.api.collider.LineCollider) {
        Vec3 line = (Vec3) field(
            yesman.epicfight.api.collider.LineCollider.class, "modelVec").get(t);
        Vec3 outer = start.m_82549_(line);
        // The model center can sit at the guard; take whichever end lies
        // further out along Z.
        return Math.abs(outer.f_82481_) >= Math.abs(start.f_82481_) ? outer : start;
      }
      // Any other shape gives a point on the joint axis at the outer box's Z bound read here.
      net.minecraft.world.phys.AABB aabb = (net.minecraft.world.phys.AABB)
          field(yesman.epicfight.api.collider.Collider.class, "outerAABB").get(t);
      return aabb == null ? null : new Vec3(0, 0, aabb.f_82290_);
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Blade segment in joint space. center is the midpoint of near and tip; halfX and halfY are the
   * cross-section half-extents.
   */
  private record Box(Vec3 center, Vec3 tip, Vec3 near,
      double halfX, double halfY) {}

  private static @Nullable Box boxOf(
      yesman.epicfight.api.collider.Collider c,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      yesman.epicfight.api.animation.Joint j,
      @Nullable double[] grown) {
    try {
      yesman.epicfight.api.collider.Collider t = resolve(c, p, j);
      if (t instanceof yesman.epicfight.api.collider.MultiCollider) {
        java.util.List<?> parts = (java.util.List<?>) field(
            yesman.epicfight.api.collider.MultiCollider.class, "colliders").get(t);
        if (parts != null && !parts.isEmpty()
            && parts.get(0) instanceof yesman.epicfight.api.collider.Collider cc) {
          t = cc;
        }
      }
      if (!(t instanceof yesman.epicfight.api.collider.OBBCollider)) {
        return null;
      }
      Vec3 center = (Vec3) field(
          yesman.epicfight.api.collider.Collider.class,
          "modelCenter").get(t);
      Vec3[] vertices = (Vec3[]) field(
          yesman.epicfight.api.collider.OBBCollider.class,
          "modelVertices").get(t);
      // Two vertices are enough for the length. The cross-section extents are read only with four
      // or more and are zero otherwise.
      if (center == null || vertices == null || vertices.length < 2) {
        return null;
      }
      // Half-length and half-extents are the absolute coordinates of the second stored vertex.
      double halfLength = Math.abs(vertices[1].f_82481_);
      double halfX = vertices.length >= 4 ? Math.abs(vertices[1].f_82479_) : 0;
      double halfY = vertices.length >= 4 ? Math.abs(vertices[1].f_82480_) : 0;
      // The blade points outward along the sign of its center's Z.
      double direction = center.f_82481_ <= 0 ? -1 : 1;
      // A centre at Z -0.8 with half-length 0.6 points the blade toward -Z: near end -0.2, tip
      // -1.4.
      double near = center.f_82481_ - direction * halfLength;
      double tip = center.f_82481_ + direction * halfLength;
      // Growth above 1 keeps the near end fixed and stretches the tip. With growth 1.5 and bonus
      // b, the blade runs 2 × (0.9 + b) from -0.2. The cross-section scales by the second factor.
      if (grown != null && grown[0] > 1.0) {
        double grownLength = halfLength * grown[0] + ErBridge.growthLengthBonus();
        tip = near + direction * 2d * grownLength;
        halfX *= grown[1];
        halfY *= grown[1];
      }
      Vec3 segmentCenter = new Vec3(center.f_82479_, center.f_82480_, (near + tip) * .5d);
      return new Box(segmentCenter, new Vec3(center.f_82479_, center.f_82480_, tip),
          new Vec3(center.f_82479_, center.f_82480_, near), halfX, halfY);
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Found on the first matching collider and reused for every later one. Once any lookup or call
   * fails, the flag turns resolution off for the rest of the run.
   */
  private static volatile java.lang.reflect.Method stageResolver;
  private static volatile boolean stageResolverFailed;

  private static yesman.epicfight.api.collider.Collider resolve(
      yesman.epicfight.api.collider.Collider original,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> p,
      yesman.epicfight.api.animation.Joint j) {
// Only colliders of exactly this class name are resolved; any other collider is measured as given.
if (!"com.er.weapon.ColossusCollider".equals(original.getClass().getName())
        || stageResolverFailed) {
      return original;
    }
    try {
      java.lang.reflect.Method m = stageResolver;
      if (m == null) {
        m = original.getClass().getDeclaredMethod("forStage",
            yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch.class,
            yesman.epicfight.api.animation.Joint.class);
        m.setAccessible(true);
        stageResolver = m;
      }
      // A result that is not a collider keeps the original.
      Object r = m.invoke(original, p, j);
      return r instanceof yesman.epicfight.api.collider.Collider
          ? (yesman.epicfight.api.collider.Collider) r : original;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      stageResolverFailed = true;
      ErBridge.warnOnce("collider:forStage", "Armaments' per-wielder collider API is unavailable; using ordinary collider fallback.");
      return original;
    }
  }

  /** Cached reflective lookup of a field declared on {@code owner} itself. */
  private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

  private static Field field(Class<?> owner, String name)
      throws NoSuchFieldException {
    // Only fields declared directly on owner are found, so callers pass the declaring class, such
    // as Collider for modelCenter even on a subclass instance.
    String key = owner.getName() + "#" + name;
    Field field = FIELDS.get(key);
    if (field == null) {
      field = owner.getDeclaredField(name);
      field.setAccessible(true);
      FIELDS.put(key, field);
    }
    return field;
  }

  private static String nameOf(AttackAnimation a) {
    try {
      Object key = a.getRegistryName();
      if (key != null) {
        // Keeps the text after the last slash: a key ending in combat/heavy_thrust yields
        // heavy_thrust. A key without a slash is kept whole.
        String s = key.toString();
        int slash = s.lastIndexOf('/');
        return slash >= 0 ? s.substring(slash + 1) : s;
      }
    } catch (RuntimeException ignored) {
      // Fall back to the class name.
    }
    return a.getClass().getSimpleName();
  }

  @Override
  public String toString() {
    return String.format(java.util.Locale.ROOT,
        "%s[contact %.2f-%.2f peak %.2f chain %.2f free %.2f reach %.2f carry %.2f h %.2f at peak %.2f %s%s]",
        name, contactStart, contactEnd, peak, chain, actionable, reach,
        carry, heightAtReach, heightAtPeak, sweep,
        (longStagger ? " LONG" : ""));
  }

  public final float heightAtPeak; // tip height at the first hit's peak

  /** Whether the tip rises from the first hit's start to its peak. */
  public final boolean rising;

  /** For a diagonal cut, the side its lower end lies on relative to the
   *  right arm: {@code +1}, {@code -1}, or {@code 0} when unknown. */
  public final int lowSide;

  private AttackProfile(String name, float[] open, float[] close,
      float transition, float chain, float skillFree, float moveFree,
      float total, float reach, float carry,
      float heightAtReach, Sweep sweep, boolean longStagger, float heightAtPeak,
      boolean rising, int lowSide, @Nullable float[] box,
      @Nullable float[] sweepSamples, float rightSign) {
    this.name = name;
    this.open = open;
    this.close = close;
    this.transition = transition;
    // Earliest open and latest close across all windows. Windows 0.4–0.6 and 0.9–1.1 give contact
    // from 0.4 to 1.1.
    float safeStart = Float.MAX_VALUE;
    float safeEnd = 0f;
    for (int i = 0; i < open.length; i++) {
      safeStart = Math.min(safeStart, open[i]);
      safeEnd = Math.max(safeEnd, close[i]);
    }
    this.contactStart = safeStart == Float.MAX_VALUE ? 0f : safeStart;
    this.contactEnd = safeEnd;
    // Chain, skill and move times never precede the last contact, and actionable is the earlier of
    // chain and skill. Chain 0.9, skill 1.0 and contact end 0.6 give actionable 0.9 and recovery
    // 0.3.
    this.chain = Math.max(chain, contactEnd);
    this.skillFree = Math.max(skillFree, contactEnd);
    this.actionable = Math.min(this.chain, this.skillFree);
    this.moveFree = Math.max(moveFree, contactEnd);
    this.recovery = Math.max(0f, this.actionable - contactEnd);
    this.totalTime = total;
    // Banded on game-time first contact, transition included: 0.30 is FAST, 0.45 MEDIUM, 0.60
    // SLOW.
    this.speed = contactStart < .35f ? Speed.FAST
        : contactStart <= .55f ? Speed.MEDIUM : Speed.SLOW;
    this.multiPhase = open.length > 1;
    this.reach = reach;
    this.carry = carry;
    this.heightAtReach = heightAtReach;
    this.sweep = sweep;
    this.longStagger = longStagger;
    // A thrust peaks as contact opens; other strokes shortly after.
    this.peak = sweep == Sweep.THRUST
        ? contactStart : Math.min(contactStart + PEAK_AFTER_CONTACT,
        Math.max(contactStart, contactEnd));
    this.heightAtPeak = heightAtPeak;
    this.rising = rising;
    this.lowSide = lowSide;
    // Without a peak box, both tops fall back to the peak height and the tip distance to reach, so
    // topOnBlade sees a flat blade.
    this.nearTop = box == null ? heightAtPeak : box[0];
    this.nearDistance = box == null ? 0f : box[1];
    this.tipTop = box == null ? heightAtPeak : box[2];
    this.tipDistance = box == null ? reach : box[3];
    this.sweepSamples = sweepSamples;
    // A zero sign would multiply every lateral offset in clearsPath to zero, so it is forced to 1.
    this.rightSign = rightSign == 0f ? 1f : rightSign;
  }

  /**
   * Set from within the package after construction. The field is volatile so other threads see it,
   * and jumpable() is false from then on.
   */
  void markAirAttack() {
    airAttack = true;
  }

  public boolean airAttack() {
    return airAttack;
  }

  /** Whether the stroke can be jumped over: not a vertical chop, not an air
   *  attack, and low enough at its peak. */
  public boolean jumpable() {
    return sweep != Sweep.VERTICAL && !airAttack && heightAtPeak < 1.25f;
  }

  /** A jumpable stroke that is also low at its peak and brief in contact. */
  public boolean easyJump() {
    // A horizontal cut peaking at 0.7 with contact 0.4 to 0.6 is easy. Peaking at 0.9, it is only
    // jumpable.
    return jumpable() && heightAtPeak < .80f
        && contactEnd - contactStart <= .25f;
  }

  /** Highest measured part of the blade within 0.3 blocks of this
   *  body-space distance. */
  public float clearAt(double distance) {
    // With near end 0.5 at top 1.0 and tip 1.5 at top 1.4, clearAt(1.0) takes the tops at 0.7 and
    // 1.3, which are 1.08 and 1.32, and returns 1.32.
    return Math.max(topOnBlade(distance - .30d), topOnBlade(distance + .30d));
  }

  /** {@link #clearsPath} for a body at a fixed distance. */
  public boolean clears(float time, double aheadAtTime,
      DoubleUnaryOperator lane, DoubleUnaryOperator groundAbove,
      double margin) {
    // The constant distance ignores the sample time the operator is given.
    return clearsPath(time, shell -> aheadAtTime, lane, groundAbove, margin);
  }

  /**
   * Whether a body whose distance ahead, lateral offset and feet height are
   * given over game time stays above the swept blade, by {@code margin}, for
   * the rest of the attack.  Without a measured sweep the peak box decides.
   */
  public boolean clearsPath(float time, DoubleUnaryOperator shellAhead,
      DoubleUnaryOperator lane,
      DoubleUnaryOperator groundAbove, double margin) {
    // Without two sweep samples, only the peak instant is checked: feet height at peak against the
    // peak-box top near the body's distance at peak.
    float[] s = sweepSamples;
    int n = s == null ? 0 : s.length / SWEEP_STRIDE;
    if (n < 2) {
      return groundAbove.applyAsDouble(peak) >= clearAt(shellAhead.applyAsDouble(peak)) + margin;
    }
    float first = s[0];
    // current is the root travel already made at time. Before the first sample it grows from zero
    // toward the first sample's travel in proportion to elapsed time.
    double current = time >= first
        ? sweepForwardAt(time)
        : s[1] * Mth.m_14036_(time / Math.max(.05f, first), 0f, 1f);
    boolean headWasInside = false;
    // Segments that end before time are skipped; each later pair of consecutive samples is tested.
    for (int i = 0; i + 1 < n; i++) {
      int a = i * SWEEP_STRIDE, b = a + SWEEP_STRIDE;
      if (s[b] < time) {
        continue;
      }
      // Body distance in the attacker's frame at each sample, corrected for
      // the root travel still to come.
      double currentA = shellAhead.applyAsDouble(s[a]) - (s[a + 1] - current);
      double currentB = shellAhead.applyAsDouble(s[b]) - (s[b + 1] - current);
      // rightSign mirrors the lane offset so the lane's right matches the attacker's right arm.
      double sideA = lane.applyAsDouble(s[a]) * rightSign;
      double sideB = lane.applyAsDouble(s[b]) * rightSign;
      double angleA = Math.atan2(sideA, Math.max(.1d, currentA));
      double angleB = Math.atan2(sideB, Math.max(.1d, currentB));
      // Tip bearing from straight ahead, X against negated Z, because forward is -Z.
      double tipA = Math.atan2(s[a + 5], -s[a + 6]);
      double tipB = Math.atan2(s[b + 5], -s[b + 6]);
      // Half-angle of a 0.3-wide body: at 1.0 ahead it is about 16.7 degrees. Distances under 0.5
      // count as 0.5.
      double shellHalf = Math.atan2(.30d, Math.max(.5d, currentA));
      // The tip sweeps across the body's bearing, or already points at it.
      boolean angularHit = Math.abs(tipB - tipA) < Math.PI
          && (tipA - angleA) * (tipB - angleB) <= 0;
      // The endpoint case uses only the first sample: it hits when the tip's bearing lies within
      // the body's half-angle.
      boolean tangentEndpoint =
          Math.abs(Mth.m_14177_((float) Math.toDegrees(tipA - angleA)))
              <= Math.toDegrees(shellHalf) + 1e-3d;
      // A sign change in tip-minus-body bearing counts only if the tip turned less than half a
      // circle, so a jump across the ±π seam is not read as a sweep.
      if (angularHit || tangentEndpoint) {
        double shellA = Math.hypot(sideA, currentA);
        double nearTip = Math.min(radius(s, a + 2), radius(s, a + 5));
        double farTip = Math.max(radius(s, a + 2), radius(s, a + 5));
        // The body must also lie radially within 0.3 of the span between the blade's nearer and
        // farther ends.
        if (!(shellA < nearTip - .30d) && !(shellA > farTip + .30d)) {
          headWasInside = true;
          // Roof is the higher blade top at the body's radius over both samples, and feet the
          // lower ground height. A segment passes only if the body clears this worst case by
          // margin.
          double roof = Math.max(topAtRadius(s, a, shellA),
              topAtRadius(s, b, Math.hypot(sideB, currentB)));
          double atFeet = Math.min(groundAbove.applyAsDouble(s[a]),
              groundAbove.applyAsDouble(s[b]));
          if (atFeet < roof + margin) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /** Root travel the attacker still makes over the next {@code dt} seconds. */
  public double forwardTravel(float from, float dt) {
    // Without a sweep no travel is predicted. Otherwise it is end minus start, never negative, and
    // travel past the last sample is not counted.
    if (!hasSweep()) {
      return 0;
    }
    float first = sweepSamples[0];
    double start = from >= first ? sweepForwardAt(from)
        : sweepSamples[1] * Mth.m_14036_(from / Math.max(.05f, first), 0f, 1f);
    double end = sweepForwardAt(from + dt);
    return Math.max(0d, end - start);
  }

  /** Recorded root travel at this game time, interpolated between samples
   *  and held at the last one. */
  private double sweepForwardAt(float time) {
    float[] s = sweepSamples;
    int n = s.length / SWEEP_STRIDE;
    // Uses the first segment ending at or after time. Samples at 0.40 with travel 0.2 and at 0.45
    // with travel 0.5 give 0.35 at 0.425. Samples under 1e-5 apart use the earlier one's travel.
    for (int i = 0; i + 1 < n; i++) {
      int a = i * SWEEP_STRIDE, b = a + SWEEP_STRIDE;
      if (!(time <= s[b])) {
        continue;
      }
      float dt = s[b] - s[a];
      float f = dt < 1e-5f ? 0f
          : (time - s[a]) / dt;
      return Mth.m_14179_(Mth.m_14036_(f, 0f, 1f),
          s[a + 1], s[b + 1]);
    }
    return s[(n - 1) * SWEEP_STRIDE + 1];
  }

  /** Horizontal distance of a sampled point from the attacker's root. */
  private static double radius(float[] s, int offset) {
    return Math.hypot(s[offset], s[offset + 1]);
  }

  /** Blade top height at a body radius, interpolated between the sample's
   *  near end and tip. */
  private static double topAtRadius(float[] s, int a, double forward) {
    // A blade seen nearly end-on, with near and tip radii within 0.05, has no slope to follow, so
    // its higher top is used.
    double near = radius(s, a + 2), far = radius(s, a + 5);
    if (Math.abs(far - near) < 0.05d) {
      return Math.max(s[a + 4], s[a + 7]);
    }
    double ratio = Mth.m_14008_((forward - near) / (far - near), 0d, 1d);
    return Mth.m_14139_(ratio, s[a + 4], s[a + 7]);
  }

  /** Blade top height at a distance, interpolated along the peak box. */
  private float topOnBlade(double distance) {
    // A peak box shorter than 0.05 is treated as flat at its higher top.
    float span = tipDistance - nearDistance;
    if (Math.abs(span) < .05f) {
      return Math.max(nearTop, tipTop);
    }
    float f = (float) Mth.m_14008_((distance - nearDistance) / span, 0d, 1d);
    return Mth.m_14179_(f, nearTop, tipTop);
  }

  public boolean hasSweep() {
    // sweepOf never returns fewer than two samples, so a measured sweep always passes this check.
    return sweepSamples != null && sweepSamples.length >= 2 * SWEEP_STRIDE;
  }

  /** For a thrust whose tip does not start ahead of its near end, the first
   *  sample time up to the first release at which the blade crosses the
   *  centre line in front of the attacker; infinite if it never does.
   *  Other strokes use {@link #peak}. */
  public float catchPeak() {
    float[] s = sweepSamples;
    // Forward is -Z, so s[6] < s[3] means the first sample's tip is already ahead of its near end;
    // that case uses peak.
    if (sweep != Sweep.THRUST || s == null || s.length < 2 * SWEEP_STRIDE
        || s[6] < s[3]) {
      return peak;
    }
    // The search stops at the first window's close, or at contactEnd when there are no windows.
    float release = close.length == 0 ? contactEnd : close[0];
    for (int i = 0; i < s.length && !(s[i] > release + 1e-4f); i += SWEEP_STRIDE) {
      double nearX = s[i + 2], nearZ = s[i + 3];
      double tipX = s[i + 5], tipZ = s[i + 6];
      // Only samples with the tip ahead of the near end and the two ends on opposite sides of X
      // zero can cross the centre line.
      if (tipZ >= nearZ || nearX * tipX > 0
          || Math.abs(tipX - nearX) < 1e-5) {
        continue;
      }
      // f is the point along the blade where X reaches zero. Near (-0.2, -0.3) and tip (0.4, -1.0)
      // give f = 1/3 and Z ≈ -0.53, which is in front, so that sample's time is returned, but not
      // earlier than peak.
      double f = -nearX / (tipX - nearX);
      if (nearZ + f * (tipZ - nearZ) < 0) {
        return Math.max(peak, s[i]);
      }
    }
    return Float.POSITIVE_INFINITY;
  }

  /**
   * Root travel at the first sample at or after the catch peak, never negative. With no sweep, or
   * a catch peak that never comes, the result is 0.
   */
  public double catchAdvance() {
    if (sweepSamples == null) {
      return 0d;
    }
    float time = catchPeak();
    for (int i = 0; i < sweepSamples.length; i += SWEEP_STRIDE) {
      if (sweepSamples[i] >= time - 1e-4f) {
        return Math.max(0f, sweepSamples[i + 1]);
      }
    }
    return 0d;
  }

  /** Whether a body of this radius and height standing {@code travel} ahead
   *  lies inside the blade's close-range boxes up to the catch peak; true
   *  when the boxes cannot be read. */
  public boolean canTouchClose(AttackAnimation animation,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch,
      double travel, double radius, double height) {
    // Bands come from the first animation and patch ever passed to this profile, because
    // readCloseBands caches them.
    CloseBand[] bands = readCloseBands(animation, patch);
    if (bands == null || bands.length == 0) {
      return true;
    }
    double[] interval = new double[2];
    for (CloseBand band : bands) {
      // The body spans heights 0 to height, standing at the attacker's ground level.
      if (!band.distanceInterval(radius, 0d,
          height, interval)) continue;
      if (travel >= interval[0] && travel <= interval[1]) return true;
    }
    return false;
  }

  /** Smallest distance ahead at which a body of this radius and vertical
   *  span touches the close-range boxes, stepped slightly inside; {@code NaN}
   *  when no box can touch it or the boxes cannot be read. */
  public double minimumContactGap(AttackAnimation animation,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch,
      double radius, double minY, double maxY) {
    CloseBand[] bands = readCloseBands(animation, patch);
    if (bands == null || bands.length == 0) {
      return Double.NaN;
    }
    double minimum = Double.POSITIVE_INFINITY;
    double[] interval = new double[2];
    for (CloseBand band : bands) {
      if (!band.distanceInterval(radius, minY,
          maxY, interval)) continue;
      // Step slightly inside the interval, at most halfway.
      double safe = interval[0]
          + Math.min(.025d, (interval[1] - interval[0]) * .5d);
      // An interval of 0.2 to 1.8 gives 0.225; the smallest such value over all bands is returned.
      minimum = Math.min(minimum, safe);
    }
    return Double.isFinite(minimum) ? minimum : Double.NaN;
  }

  /**
   * One sampled blade box, prepared for separating-axis tests against an upright body box. It
   * holds six axes of five doubles each: the three world axes, then the box's three edge
   * directions.
   */
  private static final class CloseBand {
    // Per separating axis: direction x, y, z, centre projection, half extent.
    private final double[] axes;

    private CloseBand(double[] axes) {
      this.axes = axes;
    }

    static @Nullable CloseBand of(Vec3 near, Vec3 nearX, Vec3 nearY,
        Vec3 nearForward) {
      // Half-edge vectors from the near corner; the centre is that corner plus all three halves.
      Vec3[] edges = {nearX.m_82546_(near).m_82490_(.5d),
          nearY.m_82546_(near).m_82490_(.5d),
          nearForward.m_82546_(near).m_82490_(.5d)};
      Vec3 center = near.m_82549_(edges[0]).m_82549_(edges[1]).m_82549_(edges[2]);
      Vec3[] axes = {new Vec3(1, 0, 0), new Vec3(0, 1, 0),
          new Vec3(0, 0, 1), edges[0], edges[1], edges[2]};
      double[] compiled = new double[30];
      for (int i = 0; i < axes.length; i++) {
        double length = axes[i].m_82553_();
        // A zero-length or non-finite edge cannot define an axis, so the whole band is rejected.
        if (!Double.isFinite(length) || length < 1e-10) {
          return null;
        }
        Vec3 axis = axes[i].m_82490_(1d / length);
        int at = i * 5;
        compiled[at] = axis.f_82479_;
        compiled[at + 1] = axis.f_82480_;
        compiled[at + 2] = axis.f_82481_;
        compiled[at + 3] = center.m_82526_(axis);
        // The box's projection radius on this axis is the sum of the absolute projections of its
        // three half-edges.
        compiled[at + 4] = Math.abs(edges[0].m_82526_(axis))
            + Math.abs(edges[1].m_82526_(axis))
            + Math.abs(edges[2].m_82526_(axis));
        if (!Double.isFinite(compiled[at + 3])
            || !Double.isFinite(compiled[at + 4])) {
          return null;
        }
      }
      return new CloseBand(compiled);
    }

    boolean intersects(double lateral, double feet, double distance,
        double radius, double height) {
      // The body is an upright box of half-width radius and the given height, at lateral offset
      // and distance ahead. The minus sign on the Z term maps ahead onto -Z.
      double centerY = feet + height * .5d;
      for (int i = 0; i < axes.length; i += 5) {
        double axisY = axes[i + 1];
        double offset = axes[i] * lateral + axisY * centerY
            - axes[i + 2] * distance - axes[i + 3];
        double bound = axes[i + 4]
            + radius * (Math.abs(axes[i]) + Math.abs(axes[i + 2]))
            + height * .5d * Math.abs(axisY);
        // If the centres lie further apart on any axis than the combined projection radii, that
        // axis separates the boxes.
        if (Math.abs(offset) > bound) {
          return false;
        }
      }
      return true;
    }

    boolean distanceInterval(double radius, double minY,
        double maxY, double[] out) {
      if (!Double.isFinite(radius) || radius <= 0 || !Double.isFinite(minY)
          || !Double.isFinite(maxY) || minY >= maxY) {
        return false;
      }
      // Solves the test from intersects for distance ahead, with lateral fixed at zero. It
      // intersects each axis's allowed range, starting from zero so only distances in front count.
      // Support is shrunk by 1e-7 so an exact touch does not count.
      double centerY = (minY + maxY) * .5d;
      double halfHeight = (maxY - minY) * .5d;
      double low = 0d, high = Double.POSITIVE_INFINITY;
      for (int i = 0; i < axes.length; i += 5) {
        double axisX = axes[i], vertical = axes[i + 1], forward = axes[i + 2];
        double distance = vertical * centerY - axes[i + 3];
        double support = axes[i + 4]
            + radius * (Math.abs(axisX) + Math.abs(forward))
            + halfHeight * Math.abs(vertical) - 1e-7d;
        if (support <= 0) {
          return false;
        }
        // An axis with no Z component does not depend on distance, so it either always separates,
        // ending the search, or never does.
        if (Math.abs(forward) < 1e-10) {
          if (Math.abs(distance) >= support) {
            return false;
          }
          continue;
        }
        // The world Z axis with the box centre at Z -1.0 and support 0.8 allows distances 0.2 to
        // 1.8.
        double first = (distance - support) / forward;
        double second = (distance + support) / forward;
        low = Math.max(low, Math.min(first, second));
        high = Math.min(high, Math.max(first, second));
        if (high <= low) {
          return false;
        }
      }
      out[0] = low;
      out[1] = high;
      return Double.isFinite(high) && high > low;
    }
  }

  // Read once; a null array after the read means the bands could not be
  // measured.
  private volatile @Nullable CloseBand[] closeBands;
  /**
   * Written only after closeBands, so the unlocked first check in readCloseBands sees a finished
   * result.
   */
  private volatile boolean closeBandsRead;

  // Timed close-range boxes of every phase for jump checks, with the root
  // travel reached at each sample.  Read once; null after a failed read.
  private record TimedBand(float time, float travel, CloseBand band) {}
  /**
   * Band times are game time and travel is root travel since clip start, the same units as the
   * sweep samples.
   */
  private volatile @Nullable TimedBand[] jumpBands;
  private volatile boolean jumpBandsRead;
  /**
   * Registry name of the animation the jump bands were sampled from; set only on a successful
   * read.
   */
  private String jumpAnimationId = "";

  private @Nullable CloseBand[] readCloseBands(AttackAnimation animation,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch) {
    // Double-checked under this profile's lock so the bands are measured once. Later calls return
    // that first result, null included, whatever animation or patch they pass.
    if (!closeBandsRead) {
      synchronized (this) {
        if (!closeBandsRead) {
          closeBands = closeBands(animation, patch, catchPeak());
          closeBandsRead = true;
        }
      }
    }
    return closeBands;
  }

  private static @Nullable CloseBand[] closeBands(AttackAnimation animation,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch,
      float peak) {
    // A catch peak that never comes gives no bands, which callers treat as unreadable.
    if (!Float.isFinite(peak)) return null;
    java.util.ArrayList<CloseBand> bands = new java.util.ArrayList<>();
    try {
      yesman.epicfight.api.model.Armature armature = patch.getArmature();
      double[] grown = ErBridge.heavyStrike(patch, animation);
      for (AttackAnimation.Phase phase : animation.phases) {
        // Every pair of every phase must be an OBB on a non-root joint; one failure discards all
        // bands.
        for (AttackAnimation.JointColliderPair pair : phase.getColliders()) {
          yesman.epicfight.api.animation.Joint joint = pair.getFirst();
          yesman.epicfight.api.collider.Collider collider = pair.getSecond()
              != null ? pair.getSecond() : patch.getColliderMatching(phase.hand);
          Box box = boxOf(collider, patch, joint, grown);
          if (box == null || joint == null || joint.equals(armature.rootJoint)) {
            return null;
          }
          // Starts at the later of phase start and preDelay. Ends at the earlier of the phase's
          // sample end and 0.025 s after the catch peak, converted back to clip time.
          float start = Math.max(phase.start, sampleStart(phase));
          float end = Math.min(sampleEnd(animation, phase),
              peak - animation.getTransitionTime() + .025f);
          for (float time = start; time <= end + 1e-4f; time += REACH_STEP) {
            yesman.epicfight.api.utils.math.OpenMatrix4f matrix =
                armature.getBoundTransformFor(animation.getRawPose(time), joint);
            Vec3 origin = rootAt(animation, time);
            // Corner at minimum X and Y on the near end. Adding full width, full height, or moving
            // to the tip's Z gives the three corners that span the box.
            Vec3 near = new Vec3(box.center.f_82479_ - box.halfX,
                box.center.f_82480_ - box.halfY, box.near.f_82481_);
            Vec3 nearWorld = yesman.epicfight.api.utils.math.OpenMatrix4f
                .transform(matrix, near).m_82492_(origin.f_82479_, 0, origin.f_82481_);
            Vec3 nearX = yesman.epicfight.api.utils.math.OpenMatrix4f
                .transform(matrix, near.m_82520_(2d * box.halfX, 0, 0))
                .m_82492_(origin.f_82479_, 0, origin.f_82481_);
            Vec3 nearY = yesman.epicfight.api.utils.math.OpenMatrix4f
                .transform(matrix, near.m_82520_(0, 2d * box.halfY, 0))
                .m_82492_(origin.f_82479_, 0, origin.f_82481_);
            Vec3 nearForward = yesman.epicfight.api.utils.math.OpenMatrix4f
                .transform(matrix, new Vec3(near.f_82479_, near.f_82480_, box.tip.f_82481_))
                .m_82492_(origin.f_82479_, 0, origin.f_82481_);
            CloseBand band = CloseBand.of(
                nearWorld, nearX, nearY, nearForward);
            if (band == null) return null;
            bands.add(band);
          }
        }
      }
      return bands.toArray(CloseBand[]::new);
    } catch (RuntimeException | LinkageError rejected) {
      return null;
    }
  }

  /** Samples the timed close-range boxes of every phase once, for
   *  {@link #clearsNativePath}. */
  public void prepareJumpSweep(AttackAnimation animation,
      yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch) {
    // Double-checked under this profile's lock; the read happens once whether it succeeds or
    // fails.
    if (jumpBandsRead) return;
    synchronized (this) {
      if (jumpBandsRead) return;
      try {
        java.util.ArrayList<TimedBand> bands = new java.util.ArrayList<>();
        yesman.epicfight.api.model.Armature armature = patch.getArmature();
        double[] grown = ErBridge.heavyStrike(patch, animation);
        float originTravel = rootForward(animation, 0f);
        for (AttackAnimation.Phase phase : animation.phases) {
          for (AttackAnimation.JointColliderPair pair : phase.getColliders()) {
            yesman.epicfight.api.animation.Joint joint = pair.getFirst();
            yesman.epicfight.api.collider.Collider collider = pair.getSecond()
                != null ? pair.getSecond() : patch.getColliderMatching(phase.hand);
            Box box = boxOf(collider, patch, joint, grown);
            if (box == null || joint == null || joint.equals(armature.rootJoint)) {
              // Throwing jumps to the catch below, which leaves no bands.
              throw new IllegalArgumentException("Unreadable native jump collider");
            }
            float start = Math.max(phase.start, sampleStart(phase));
            float end = sampleEnd(animation, phase);
            // Evenly spaced samples including both ends. A 0.11 s window gives 14 steps and 15
            // samples.
            int steps = Math.max(1, (int) Math.ceil((end - start) / REACH_STEP));
            for (int step = 0; step <= steps; step++) {
              float time = Mth.m_14179_((float) step / steps, start, end);
              yesman.epicfight.api.utils.math.OpenMatrix4f matrix =
                  armature.getBoundTransformFor(animation.getRawPose(time), joint);
              Vec3 origin = rootAt(animation, time);
              Vec3 near = new Vec3(box.center.f_82479_ - box.halfX,
                  box.center.f_82480_ - box.halfY, box.near.f_82481_);
              Vec3 nearWorld = yesman.epicfight.api.utils.math.OpenMatrix4f
                  .transform(matrix, near).m_82492_(origin.f_82479_, 0, origin.f_82481_);
              Vec3 nearX = yesman.epicfight.api.utils.math.OpenMatrix4f
                  .transform(matrix, near.m_82520_(2d * box.halfX, 0, 0))
                  .m_82492_(origin.f_82479_, 0, origin.f_82481_);
              Vec3 nearY = yesman.epicfight.api.utils.math.OpenMatrix4f
                  .transform(matrix, near.m_82520_(0, 2d * box.halfY, 0))
                  .m_82492_(origin.f_82479_, 0, origin.f_82481_);
              Vec3 nearForward = yesman.epicfight.api.utils.math.OpenMatrix4f
                  .transform(matrix, new Vec3(near.f_82479_, near.f_82480_, box.tip.f_82481_))
                  .m_82492_(origin.f_82479_, 0, origin.f_82481_);
              CloseBand band = CloseBand.of(
                  nearWorld, nearX, nearY, nearForward);
              if (band == null) {
                throw new IllegalArgumentException("Invalid native jump projection");
              }
              // Stored in game time, with travel measured from the root at clip start.
              bands.add(new TimedBand(animation.getTransitionTime() + time,
                  rootForward(animation, time) - originTravel, band));
            }
          }
        }
        jumpAnimationId = animation.getRegistryName().toString();
        jumpBands = bands.toArray(TimedBand[]::new);
      } catch (RuntimeException | LinkageError notRecorded) {
        // A failed read leaves no bands and is not retried.
        jumpBands = null;
      }
      jumpBandsRead = true;
    }
  }

  public String jumpAnimationId() {
    return jumpAnimationId;
  }

  public boolean hasNativeJumpSweep() {
    return jumpBands != null && jumpBands.length > 0;
  }

  /** Whether a jumping body (0.3 radius, 1.8 tall, both padded by
   *  {@code margin}) misses every remaining timed box.  Missing or
   *  non-finite samples are a no. */
  public boolean clearsNativePath(float time, DoubleUnaryOperator shellAhead,
      DoubleUnaryOperator lane, DoubleUnaryOperator groundAbove, double margin) {
    TimedBand[] bands = jumpBands;
    // Without bands or a sweep no judgement can be made, so the answer is no.
    if (bands == null || bands.length == 0 || !hasSweep()) return false;
    // Shift the body into each band's frame by the root travel between now
    // and that band.
    float first = sweepSamples[0];
    // Root travel already made at time, derived from the sweep samples as in clearsPath.
    double current = time >= first ? sweepForwardAt(time)
        : sweepSamples[1] * Mth.m_14036_(time / Math.max(.05f, first), 0f, 1f);
    for (TimedBand timed : bands) {
      // Bands earlier than time have passed and are ignored.
      if (timed.time < time) continue;
      double ahead = shellAhead.applyAsDouble(timed.time)
          - (timed.travel - current);
      double side = lane.applyAsDouble(timed.time) * rightSign;
      // Margin pads the body on every side: feet lowered by margin, height grown by twice margin,
      // radius by margin.
      double feet = groundAbove.applyAsDouble(timed.time) - margin;
      if (!Double.isFinite(ahead) || !Double.isFinite(side)
          || !Double.isFinite(feet)) return false;
      if (timed.band.intersects(side, feet, ahead, .3d + margin,
          1.8d + 2d * margin)) {
        return false;
      }
    }
    return true;
  }
  /** Furthest forward reach of the swept blade from contact start to just
   *  after the peak, capped at {@link #reach}. */
  public float contactReach() {
    if (sweepSamples == null || sweepSamples.length < 2 * SWEEP_STRIDE) {
      return reach;
    }
    float maximum = 0f;
    // Only samples from contact start to 0.025 s after peak count. Reach there is root travel plus
    // the further end's distance toward -Z: travel 0.5 with tip Z -1.8 gives 2.3, then limited to
    // reach.
    for (int i = 0; i < sweepSamples.length; i += SWEEP_STRIDE) {
      float time = sweepSamples[i];
      if (time < contactStart || time > peak + .025f) continue;
      float forward = sweepSamples[i + 1];
      float nearZ = sweepSamples[i + 3], tipZ = sweepSamples[i + 6];
      maximum = Math.max(maximum, forward - Math.min(nearZ, tipZ));
    }
    return maximum > 0 ? Math.min(reach, maximum) : reach;
  }


  
  /**
   * Furthest forward tip distance found by geometry(), measured from the attacker's start. It is
   * 3.5 plus carry when nothing could be measured.
   */
  public final float reach;

  /**
   * Root travel up to the last contact, never negative.
   */
  public final float carry;

  /** Game time of the stroke's peak. */
  public final float peak;

  /** Total animation length in game time. */
  public final float totalTime;

  public final Speed speed;
  public final boolean multiPhase;

  /**
   * Game time from which a combo follow-up opens, never before contactEnd; skillFree follows the
   * same rule.
   */
  public final float chain;
  public final float skillFree;
  /**
   * Earlier of chain and skillFree.
   */
  public final float actionable;
  public final float moveFree;
  /**
   * Seconds from the last contact to actionable, never negative.
   */
  public final float recovery;
  /**
   * Tip height at the furthest-forward sample, or 1 when no sample was ahead.
   */
  public final float heightAtReach;
  public final Sweep sweep;
  public final boolean longStagger;
  /**
   * Peak-box values from peakBox(), or the constructor's defaults when no box was measured.
   */
  public final float nearTop;
  public final float nearDistance;
  public final float tipTop;
  public final float tipDistance;
  /**
   * Stride-8 records from sweepOf(); null when no sweep was measured.
   */
  private final @Nullable float[] sweepSamples;
  /**
   * Either +1 or -1, never zero.
   */
  private final float rightSign;
  private volatile boolean airAttack;

  /**
   * Used only for non-thrust peaks; peakClipTime and peakPath use their own 0.05 s literal.
   */
  public static final float PEAK_AFTER_CONTACT = 0.05f;

  public boolean gapCloser() {
    // A lunge whose root travels 3 before its last contact counts; one travelling 2.5 does not.
    return carry > 2.5f;
  }

  /** Seconds from {@code fromClipTime} until the first contact opens. */
  public float timeToContact(float fromClipTime) {
    // contactStart minus transition is the clip time of first contact. contactStart 0.4,
    // transition 0.1 and clip time 0.1 leave 0.2 s. The result is negative once contact has
    // opened.
    return contactStart - transition - fromClipTime;
  }
  public boolean active(float t) {
    // Windows include both ends, and t is game time.
    for (int i = 0; i < open.length; i++) {
      if (t >= open[i] && t <= close[i]) {
        return true;
      }
    }
    return false;
  }

  public boolean threatAfter(float t) {
    // True up to and including the last close.
    return t <= contactEnd;
  }

  public float nextOpen(float from) {
    // Earliest opening among windows not yet closed at from, so an open window returns its past
    // opening. Windows 0.4–0.6 and 0.9–1.1 give 0.4 from 0.5 and 0.9 from 0.7. After the last
    // close the result is -1.
    float best = -1;
    for (int i = 0; i < open.length; i++) {
      if (close[i] >= from && (best < 0 || open[i] < best)) {
        best = open[i];
      }
    }
    return best;
  }

  public boolean punishable(float playerWindupToContact) {
    // Recovery 0.3 punishes a 0.25 s wind-up but not a 0.3 s one.
    return recovery > playerWindupToContact;
  }
}
