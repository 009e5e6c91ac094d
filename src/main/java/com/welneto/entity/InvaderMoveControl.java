package com.welneto.entity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/** Move control that also takes direct strafe input and clears leftover input after a tick. */
public class InvaderMoveControl extends MoveControl {

	/**
	 * Starts in the base state; drive switches it to STRAFE, and halt switches it back.
	 */
	public InvaderMoveControl(Mob owner) {
		super(owner);
	}

	/**
	 * Sets the operation to STRAFE so the next tick uses these values. Call halt to clear them.
	 */
	public void drive(float forward, float strafe, double speed) {
		f_24979_ = forward;
		f_24980_ = strafe;
		f_24978_ = speed;
		f_24981_ = Operation.STRAFE;
	}

	@Override
	public void m_8126_() {
		// Read the operation before the base tick runs, so the checks below use the state this
		// tick started in.
		boolean stopped = this.f_24981_ == Operation.WAIT;
		boolean pathing = this.f_24981_ == Operation.MOVE_TO;
		super.m_8126_();
		if (stopped) {
			this.f_24974_.m_21570_(0.0F);
			this.f_24974_.m_21564_(0.0F);
		}
		// While pathing, drop sideways input and keep any forward input at full strength.
		if (pathing) {
			this.f_24974_.m_21570_(0.0F);
		}
		if (pathing && this.f_24974_.f_20902_ > 0.0F) {
			this.f_24974_.m_21564_(1.0F);
		}
	}

	/**
	 * Only STRAFE drops to WAIT, so a path move in progress keeps going.
	 */
	public void halt() {
		if (this.f_24981_ == Operation.STRAFE) {
			this.f_24981_ = Operation.WAIT;
		}
		this.f_24979_ = 0.0F;
		this.f_24980_ = 0.0F;
	}
}
