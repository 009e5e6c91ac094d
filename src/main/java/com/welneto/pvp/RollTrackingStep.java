package com.welneto.pvp;

/** Turns an offset to the target into forward/strafe input that closes to a wanted distance while circling to one side. */
final class RollTrackingStep {
	record Input(float forward, float right) {}

	static Input input(double dx, double dz, float yawDegrees, double want, int side) {
		double distance = Math.hypot(dx, dz);
		if (!Double.isFinite(distance) || !Float.isFinite(yawDegrees) || !Double.isFinite(want)) return new Input(0, 0);
		double yaw = Math.toRadians(yawDegrees);
		// Standing on the target, only strafe toward the chosen side.
		if (distance < 0.001) return new Input(0, side < 0 ? -0.35F : 0.35F);
		// The radial part is clamped to plus or minus 1; being 2 blocks too far gives 1.8, so 1.
		double radial = Math.max(-1.0, Math.min(1.0, (distance - want) * 0.9));
		double tangent = (side < 0 ? -1 : 1) * 0.35;
		double x = dx / distance * radial + dz / distance * tangent;
		double z = dz / distance * radial - dx / distance * tangent;
		// Dividing by at least 1 caps the combined input length at 1.
		double scale = Math.max(1.0, Math.hypot(x, z));
		// Rotates the world x/z vector by yaw into forward and strafe input.
		return new Input((float) ((-x * Math.sin(yaw) + z * Math.cos(yaw)) / scale),
				(float) ((x * Math.cos(yaw) + z * Math.sin(yaw)) / scale));
	}
}
