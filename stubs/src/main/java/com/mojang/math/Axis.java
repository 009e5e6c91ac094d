// Stand-in for Minecraft's com.mojang.math.Axis (host class; not the real source).
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: turns an angle in degrees into a joml quaternion. */
@FunctionalInterface
public interface Axis {
    Axis f_252436_ = deg -> new Quaternionf().rotationY((float) Math.toRadians(deg));
    Axis f_252403_ = deg -> new Quaternionf().rotationZ((float) Math.toRadians(deg));

    Quaternionf m_252977_(float degrees);
}
