package com.welneto.pvp;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.invader.Personality;
import com.welneto.invader.Tier;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

public class DuelGoal extends Goal {
	/** Logs stamina decisions even when duel logging is otherwise off. */
	public static boolean forceLog;

	private final InvaderEntity self;
	private final RandomSource random;

	public enum Phase { APPROACH, PROBE, NEUTRAL, PRESSURE, COMMIT, ANSWER, PUNISH, RECOVER, PANIC, HEAL }

	private enum Kind { LIGHT, HEAVY, ROLL, JUMP, JUMP_LIGHT, JUMP_HEAVY, RUSH_LIGHT, RUSH_HEAVY, GUARD, PARRY, STRING, CROUCH }

	/** The other duelist, rebuilt from what he does — see {@link Opponent}. */
	public final Opponent opp = new Opponent();

	/** What they do, one commitment at a time — see {@link PlayerTags}. */
	public final PlayerTags tags = new PlayerTags();

	// --- neutral-game state -----------------------------------------------
	private float sideAirPlan;
	/** Probes still to run. */
	private int probesLeft;
	/** A probe's own cooldown. */
	private int probeReadyAt;
	/** While this is in the future we do not probe at all. */
	private int probeAbandonUntil = -1 << 30;
	private int thinkAt;
	private int strafeDir = 1;
	private int strafeUntil;
	/** A small random offset on the wanted distance, rerolled with the strafe. */
	private double jitter;
	/** While this is in the future we are selling a step back we do not mean. */
	private int feintUntil = -1 << 30;
	/** ... and the step forward that comes before it. */
	private int feintInUntil = -1 << 30;
	/** When set, we space ourselves at the tip of this move's reach. */
	@Nullable
	private Move tipMove;
	/** When our attacks last connected, and last missed. */
	private int ourHitAt = -1 << 30;
	private int ourWhiffAt = -1 << 30;

	/** When we last thought about going first inside a chain. */
	private int chainThinkAt = -1 << 30;
	/** The last path asked of the navigator, and where it was asked from and to. */
	@Nullable
	private Path lastPath;
	private BlockPos lastPathFrom = BlockPos.f_121853_;
	private BlockPos lastPathTo = BlockPos.f_121853_;
	private int lastPathAt = -1 << 30;

	private void neutral(int now, Body body, Kit kit, LivingEntity target) {
		Personality mind = mind();
		double d = opp.distance;
		double ourReach = kit.longestReach + 0.3;
		double theirReach = theirReach();
		// What we believe we can hit.
		double ourEffective = effectiveReach(body, kit, now);
		// Where we want to be: between close range and the edge of either reach.
		double far = Math.max(ourEffective - 0.3, theirReach + 0.6);
		// With ourEffective 3.0 and theirReach 2.0, far is max(2.7, 2.6) = 2.7, so want lies
		// between 1.8 and 2.7 before the jitter.
		double want = Mth.m_14139_(mind.range, 1.8, far) + jitter;
		// A tip move replaces the personality's range outright and takes only a quarter of the
		// jitter, so the tip spacing stays tight.
		if (tipMove != null) want = tipReach(tipMove) - 0.3 + jitter * 0.25;

		// Far away: close the distance first.
		if (d > want + 4.0) {
			boolean sprint = mind.chase > 0.5 || d > 14.0 || sprintTool;
			if (self.m_142582_(target) && d < 24.0 && !body.dropAhead()) {
				body.move(1.0F, 0.0F, sprint ? Body.Pace.SPRINT : Body.Pace.WALK);
				// Sometimes turn a sprint into a gap closer.
				if (sprint && body.self().m_20142_() && random.m_188500_() < mind.chase * 0.25
						&& gapCloser(now, body, kit, d)) {
					return;
				}
				say(Phase.APPROACH, sprint ? "running in" : "walking in");
			} else {
				// No clear line: ask the navigator, but only when a new path is worth it.
				if (target.m_9236_() == self.m_9236_() && pathWorthTrying(target, now)) {
					// The path and both end positions are stored next to the request.
					self.m_21573_().m_5624_(target, 1.0);
					lastPath = self.m_21573_().m_26570_();
					lastPathFrom = self.m_20183_();
					lastPathTo = target.m_20183_();
					lastPathAt = now;
				}
				body.follow(sprint);
				say(Phase.APPROACH, "finding a way");
			}
			return;
		}
		self.m_21573_().m_26573_();

		// --- feint ---------------------------------------------------------------
		// A step in, then a step out.
		if (now < feintUntil) {
			if (now < feintInUntil && d > theirReach + 0.2) {
				body.move(1.0F, strafeDir * 0.2F, Body.Pace.WALK);
				say(Phase.PROBE, "feint: in");
			} else {
				// Cut the step in short once we turn back out.
				if (feintInUntil > now) { feintInUntil = now; feintUntil = now + 8; }
				body.move(-1.0F, strafeDir * 0.3F, Body.Pace.WALK);
				say(Phase.PROBE, "feint: out");
			}
			return;
		}
		// --- a probe we can afford to draw --------------------------------------
		if (now >= probeReadyAt && opp.action == Opponent.Action.NONE && !breathing) {
			// Slow and irregular on purpose, so it is no rhythm.
			probeReadyAt = now + 60 + random.m_188503_(41);
			Move p = body.nextLight(now, false, body.self().m_20142_());
			if (p != null && !p.profile.jumpable() && d <= p.profile.contactReach() + 0.3 + 0.2
					&& random.m_188500_() < 0.2 + 0.3 * mind.probe) {
				probesLeft = Math.max(1, probesLeft);
			}
		}
		if (probesLeft > 0 && now >= probeAbandonUntil && !breathing && probe(now, body, kit, d, ourReach)) {
			return;
		}

		// --- spacing -----------------------------------------------------------
		if (now >= strafeUntil) {
			strafeDir = random.m_188500_() < 0.5 ? -1 : 1;
			strafeUntil = now + 20 + random.m_188503_(40);
			// Jitter falls in [-0.4, 0.4) and is held for the 20 to 59 tick strafe.
			jitter = (random.m_188500_() - 0.5) * 0.8;
			// Range-minded duelists sometimes space at the tip of their longest tool.
			tipMove = null;
			// Only range of 0.5 or more qualifies, with chance range / 2. Range 0.8 gives 40%.
			if (mind.range >= 0.5 && random.m_188500_() < mind.range * 0.5) {
				Move longest = longestMove(kit);
				Move light = body.nextLight(now, false, false);
				// Spacing at the tip only pays when the longest move outreaches our next light by
				// more than 0.2.
				if (longest != null && longest != light
						&& (light == null || longest.profile.reach > light.profile.reach + 0.2F)) {
					tipMove = longest;
					self.tally().count("spacing.tip_of." + Tally.roleName(longest));
				}
			}
		}

		// Chase those who keep out of reach.
		boolean chase = knows(PlayerTags.Tag.RANGE_CAMPER) || knows(PlayerTags.Tag.HEALS_AT_RANGE);
		if (now >= feetUntil || feetStale()) {
			chooseFeet(now, body, d, want, ourEffective, theirReach, chase);
		}
		walkFeet(body, d, want, ourEffective, theirReach, chase);

		// --- a jump chosen for spacing ------------------------------------------
		if (chaseJumpAllowed(now) && mind.jump > 0.5
				&& random.m_188500_() < (mind.jump - 0.5) * 0.04 * (0.5 + tier().jumpUse())
				&& d > Math.max(theirReach() + 0.5, ourEffective + 0.5)
				&& d < 7.0 && kit.jump != null) {
			body.face(target, 60.0F);
			body.move(0.85F, 0.0F, Body.Pace.WALK);
			if (startCounterJump(now, body, body.kit(), null)) {
				sideAirPlan = 0.0F;
				self.tally().count("jump.spacing.close_gap");
				say(Phase.NEUTRAL, "jumps into counter range");
				return;
			}
		}

		if (now >= enterUntil) {
			say(feet != Feet.PRESS && !(mind.aggression > 0.7) ? Phase.NEUTRAL : Phase.PRESSURE, feetWhy);
		}

		// --- an entry we have already planned ------------------------------------
		if (now < enterUntil) {
			body.move(1.0F, strafeDir * 0.15F, Body.Pace.WALK);
			// Commit is tried only on even ticks while stepping in, so the walk forward gets a
			// tick between attempts.
			if (now % 2 == 0 && commit(now, body, kit, "stepping in")) {
				// A successful commit ends the planned entry at once.
				enterUntil = -1 << 30;
			} else {
				say(Phase.PRESSURE, "stepping in");
			}
			return;
		}

		// --- who moves first ---------------------------------------------------
		// Inside a chain we think more often.
		boolean chainAlive = body.counter() > 0;
		// Outside a chain we wait for thinkAt. While a chain is alive we also think every 3 ticks,
		// whichever comes first.
		if (now < thinkAt && (!chainAlive || now < chainThinkAt)) return;
		if (chainAlive) chainThinkAt = now + 3;
		// Think interval is 4 to 22 ticks by patience, plus 0 to 4. Patience 0.5 gives 13 to 17.
		thinkAt = now + (int) Math.round(4 + 18 * mind.patience) + random.m_188503_(5);
		// The chance to go first is 0.3 + 0.7 * aggression, plus 0.15 inside a chain. Aggression 0
		// gives 30%, and aggression 1 always goes.
		if (random.m_188500_() > 0.3 + 0.7 * mind.aggression + (chainAlive ? 0.15 : 0.0)) {
			self.tally().count("neutral.think.passed_on_going_first."
					+ (d <= ourEffective ? "in_its_reach" : "out_of_reach"));
			return;
		}
		self.tally().count("neutral.think.tries_to_go_first."
				+ (d <= ourEffective ? "in_its_reach" : "out_of_reach"));
		if (!breathing && carefulAgainstThem() && !theyAreEmpty()) {
			// Against a careful opponent: feint, or probe with a light.
			if (random.m_188500_() < 0.4) {
				// Six ticks stepping in, then out until tick 14. The feint branch above cuts this
				// short if the step in reaches their reach.
				feintInUntil = now + 6; feintUntil = now + 14;
				self.tally().count("feint.started");
				say(Phase.PROBE, "feint");
				return;
			}
			if (now >= probeAbandonUntil && body.nextLight(now, false, false) != null
					&& !body.nextLight(now, false, false).profile.jumpable()) {
				probesLeft = Math.max(probesLeft, 1);
				self.tally().count("neutral.careful.probe");
				return;
			}
		}
		if (chase && d > ourEffective + 0.5 && gapCloser(now, body, kit, d)) return;
		// Breathing, a commit, or already being in reach each end the think here. Only an
		// out-of-reach failure plans an entry.
		if (breathing || commit(now, body, kit, "going first") || d <= ourEffective) return;
		// Could not commit from out of reach: plan an entry.
		enterUntil = now + 10 + (int) Math.round(20 * mind.aggression);
	}

	private int enterUntil = -1 << 30;
	private boolean breathing;

	@Nullable
	private static Move longestMove(Kit kit) {
		Move best = null;
		for (Move m : kit.all) {
			// Airborne moves, dashes, running heavies and crouch moves are left out, so the tip is
			// measured from a standing move.
			if (m.role.airborne() || m.role == Move.Role.DASH || m.role == Move.Role.RUN_HEAVY
					|| m.role == Move.Role.CROUCH) continue;
			if (best == null || m.profile.reach > best.profile.reach) best = m;
		}
		return best;
	}

	/** Where to stand so this swing just lands, less the margins for stepping and escaping. */
	private double tipReach(Move move) {
		// The contact reach plus 0.3, less the margin to step in and the escape for the move's
		// peak.
		return move.profile.contactReach() + 0.3
				- rangeMargin(move) - escape(move.profile.peak);
	}

	/** Whether stamina was above the entry threshold, so the crossing is decided only once. */
	private boolean aboveEntry = true;

	private void updateBreathing(Body body) {
		Tier t = tier();
		float max = 18.0F;
		float s = body.stamina();
		double frac = s / max;
		// The tier's reserve is the exit point, but never below 10% (1.8 of 18).
		double exitAt = Math.max(0.10, t.staminaReserve());
		boolean iron = t.level() >= 4;
		// Breathing ends at breathTo, well above exitAt, so stamina near the threshold does not
		// flip in and out each tick. Tier 4 and up rest longer, to 45% of 18, which is 8.1.
		double breathTo = iron ? 0.45 : 0.30;
		if (breathing) {
			// Back in once there is enough to fight on.
			if (frac >= breathTo) breathing = false;
		} else if (frac < exitAt) {
			// Only the crossing is decided, not every tick below it.
			if (aboveEntry) {
				aboveEntry = false;
				// Stamina is decided once per crossing below exitAt: with chance mistakeChance we
				// keep fighting on empty, and that choice stands until stamina rises back to
				// exitAt and resets aboveEntry.
				breathing = random.m_188500_() >= t.mistakeChance();
				if (forceLog) BksInvaders.LOGGER.info("[duel {}] STAMINA {} at {}",
						self.m_19879_(), breathing ? "breathing" : "fighting on empty",
						String.format(Locale.ROOT, "%.1f", s));
			}
		} else {
			aboveEntry = true;
		}
	}

	/** Whether spending {@code cost} still leaves the tier's reserve. */
	private boolean keepsReserve(Body body, float cost) {
		double reserve = 18.0 * tier().staminaReserve();
		// The 0.01 slack keeps float rounding from refusing a cost that lands exactly on the
		// reserve. With a 0.2 reserve, the line is 3.6 stamina.
		return body.stamina() - cost >= reserve - 0.01F;
	}

	/** How to walk. Chosen on a timer and kept until it runs out or goes stale. */
	private enum Feet { PRESS, BACK_OFF, FLANK, CIRCLE, HOLD }

	private Feet feet = Feet.CIRCLE;
	private String feetWhy = "circling";
	private int feetUntil = -1 << 30;
	private int flankSide = 1;
	private boolean feetFresh;
	private boolean wasFree = true;

	/** The facts that were true when the feet were chosen — see {@link #feetStale}. */
	private boolean feetSawGuard;
	private boolean feetSawCharge;
	private boolean feetSawBreathing;
	@Nullable private AttackProfile theirLastAttack;

	/** A chosen plan is only as good as the facts it was chosen under. */
	private boolean feetStale() {
		// Any change in his guard, his charge, our breathing or his empty stamina throws the plan
		// out before its timer ends.
		return opp.guarding != feetSawGuard
				|| (opp.action == Opponent.Action.CHARGE) != feetSawCharge
				|| breathing != feetSawBreathing
				|| theyAreEmpty() != feetSawEmpty;
	}

	private void chooseFeet(int now, Body body, double d, double want,
							double ourEffective, double theirReach, boolean chase) {
		Personality mind = mind();
		Tier tier = tier();
		boolean inReach = d <= theirReach + 0.3;
		boolean lowStamina = breathing;
		// Max health is floored at 1 so the fraction never divides by zero.
		double health = self.m_21223_() / Math.max(1.0F, self.m_21233_());
		boolean charge = opp.action == Opponent.Action.CHARGE;
		// They cannot act right now.
		boolean stuck = opp.action == Opponent.Action.STAGGER || opp.healing
				|| opp.stamina >= 0.0 && opp.stamina < 0.25
				|| opp.action == Opponent.Action.ATTACK && opp.attack != null && opp.elapsed > opp.attack.contactEnd;
		boolean read = tags.known(PlayerTags.Tag.LINEAR);
		// Reading their linear habit for flanking needs tier 7. The wide-swing read below has no
		// tier gate.
		double line = read && tier.level() >= 7 ? tags.strength(PlayerTags.Tag.LINEAR) * tier.readChance() : 0.0;
		double wide = read ? (1.0 - tags.strength(PlayerTags.Tag.LINEAR)) * tier.readChance() : 0.0;
		boolean whiffed = Opponent.since(ourWhiffAt, now, 20);
		boolean landed = Opponent.since(ourHitAt, now, 20);
		// Cleared on every choice. Only the charge branch sets it, to 0.5 past his charge reach.
		backOffTo = 0.0;
		// Recorded before any early return, since setFeet does not record it and feetStale
		// compares it.
		feetSawEmpty = theyAreEmpty();

		// --- inside his charge's reach ------------------------------------------
		double cr = chargeReach();
		if (cr > 0.0 && d <= cr + 0.25) {
			boolean dodge = tier.level() >= 5 && canRollNow(body) && random.m_188500_() < 0.5;
			backOffTo = cr + 0.5;
			setFeet(now, dodge ? Feet.HOLD : Feet.BACK_OFF,
					dodge ? "ready to roll your charge" : "out of your charge's reach", d, want, 8);
			return;
		}

		// --- he is out of stamina -------------------------------------------------
		if (theyAreEmpty() && !lowStamina) {
			setFeet(now, Feet.PRESS, "you are out of stamina", d, want, 10);
			return;
		}

		// --- a masher whose next light can be jumped: stand to its side ----------
		if (tier.level() >= 5 && knows(PlayerTags.Tag.MASHER)
				&& random.m_188500_() < 0.3 + 0.7 * mind.jump) {
			AttackProfile chain = theirNextLight();
			if (chain != null && chain.jumpable()) {
				setFeet(now, Feet.FLANK, chain.lowSide != 0
						? "to your low side for the jump" : "your side, for the jump", d, want, 10);
				// This runs after setFeet so the jump side replaces the side setFeet picks for
				// FLANK. Swapping the two lines loses it.
				flankSide = jumpSide(chain);
				return;
			}
		}

		// --- weigh the options -----------------------------------------------------
		double[] w = new double[Feet.values().length];
		w[Feet.PRESS.ordinal()] = (0.3 + 0.9 * mind.aggression)
				* (stuck ? 2.0 : 1.0) * (d > ourEffective ? 1.5 : 0.6)
				* (breathing ? 0.3 : 1.0)
				+ (chase ? 1.0 : 0.0) + (landed ? 0.5 * mind.aggression : 0.0);
		w[Feet.BACK_OFF.ordinal()] = 0.1 + 0.3 * mind.patience
				+ (breathing ? 1.0 : 0.0)
				+ (health < 0.35 ? 0.6 * (1.0 - mind.risk) : 0.0)
				+ (charge ? 0.8 : 0.0)
				+ (whiffed && inReach ? 0.6 * (1.0 - mind.risk) : 0.0)
				+ (inReach ? 0.6 * wide : 0.0)
				+ (d < want - 0.5 ? 0.8 * mind.range : 0.0);
		// Flanking counts for more near their reach.
		w[Feet.FLANK.ordinal()] = (0.15 + 0.3 * mind.probe
				+ 1.2 * line + (opp.guarding ? 0.8 : 0.0) + (charge ? 0.4 : 0.0)
				+ (lowStamina ? 1.5 : 0.0))
				* (d <= theirReach + 1.0 ? 1.5 : 1.0);
		w[Feet.CIRCLE.ordinal()] = 0.5 + 0.5 * mind.patience;
		w[Feet.HOLD.ordinal()] = 0.04 + 0.12 * mind.patience
				+ (inReach ? 0.1 * mind.counter : 0.0);

		double sum = 0.0;
		for (double x : w) sum += x;
		// Weighted pick: roll lands in [0, sum), and each option takes its weight's share. CIRCLE
		// is kept only if rounding leaves roll above zero after the last weight.
		double roll = random.m_188500_() * sum;
		Feet pick = Feet.CIRCLE;
		for (Feet f : Feet.values()) {
			if ((roll -= w[f.ordinal()]) <= 0.0) { pick = f; break; }
		}
		String why = switch (pick) {
			case PRESS -> stuck ? "they are stuck" : chase ? "they keep out of reach"
					: landed ? "on them after a hit" : d > ourEffective ? "into its reach" : "pressure";
			case BACK_OFF -> breathing ? "to breathe"
					: charge ? "off their charge" : whiffed && inReach ? "out of the punish"
					: health < 0.35 ? "hurt" : inReach && wide > 0.3 ? "out of their wide swings"
					: d < want - 0.5 ? "too close for it" : "resetting";
			case FLANK -> breathing ? "to breathe" : line > 0.3 ? "their line attacks"
					: opp.guarding ? "round their guard" : charge ? "off their charge's line" : "for the angle";
			case HOLD -> inReach ? "bait" : "watching";
			case CIRCLE -> "circling";
		};
		self.tally().count("feet.chose." + pick.name().toLowerCase(Locale.ROOT) + "." + why.replace(' ', '_'));
		if (d <= ourEffective) self.tally().count("feet.chose_in_its_reach."
				+ pick.name().toLowerCase(Locale.ROOT));
		feet = pick;
		sprintTool = random.m_188500_() < sprintUse();
		int dur;
		switch (pick) {
			// Press and back off last 8 to 16 ticks, flank 10 to 20, hold 4 to 10, and circle 20
			// to 60.
			case PRESS, BACK_OFF -> dur = 8 + random.m_188503_(9);
			case FLANK -> dur = 10 + random.m_188503_(11);
			case HOLD -> dur = 4 + random.m_188503_(7);
			default -> dur = 20 + random.m_188503_(41);
		}
		feetUntil = now + dur;
		if (pick == Feet.FLANK) { flankSide = flankSide(); }
		feetSawGuard = opp.guarding;
		feetSawCharge = charge;
		feetSawBreathing = breathing;
		feetWhy = String.format(Locale.ROOT, "%s: %s at %.1f (want %.1f)%s",
				pick.name().toLowerCase(Locale.ROOT).replace('_', ' '), why, d, want,
				feetFresh ? ", feet free" : "");
		// "feet free" is reported on only the first plan after feetFresh is set.
		feetFresh = false;
	}

	private void setFeet(int now, Feet pick, String why, double d, double want, int dur) {
		self.tally().count("feet.chose." + pick.name().toLowerCase(Locale.ROOT) + "." + why.replace(' ', '_'));
		feet = pick;
		sprintTool = random.m_188500_() < sprintUse();
		feetUntil = now + dur;
		if (pick == Feet.FLANK) flankSide = flankSide();
		feetSawGuard = opp.guarding;
		feetSawCharge = opp.action == Opponent.Action.CHARGE;
		feetSawBreathing = breathing;
		feetWhy = String.format(Locale.ROOT, "%s: %s at %.1f (want %.1f)%s",
				pick.name().toLowerCase(Locale.ROOT).replace('_', ' '), why, d, want,
				feetFresh ? ", feet free" : "");
		feetFresh = false;
	}

	/**
	 * The light we expect from them next: the chain continuation after their
	 * last attack if it is recent, otherwise their first light.
	 */
	@Nullable
	private AttackProfile theirNextLight() {
		Kit k = theirKit();
		if (k == null || k.lights.isEmpty()) return null;
		if (theirLastAttack != null
				&& self.f_19797_ - theirLastAttackAt <= Math.round((theirLastAttack.chain + 0.7f) * 20)) {
			for (Move m : k.all) if (m.profile == theirLastAttack) return k.light(k.counterAfter(m, m.index)).profile;
			// When the last attack is no move of theirs, we fall back to their second light, or
			// the first if they have only one.
			return k.lights.get(Math.min(1, k.lights.size() - 1)).profile;
		}
		return k.light(0).profile;
	}
	private int theirLastAttackAt = -1 << 30;
	private int readTheirAttack = -1 << 30;
	private int theirAttackFromCharge = -1 << 30;
	private int sawTheirChargeAt = -1 << 30;

	/** How far to back off, when backing off a charge. */
	private double backOffTo;

	private boolean feetSawEmpty;

	/** Whether the current feet plan may sprint. */
	private boolean sprintTool;

	// --- rushing in -----------------------------------------------------------
	@Nullable private Kind rushKind;
	/** The tick the rush began. */
	private int rushStart;

}
