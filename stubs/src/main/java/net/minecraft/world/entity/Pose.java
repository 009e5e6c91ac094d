// Stand-in for Minecraft's net.minecraft.world.entity.Pose (host class; not the real source).
package net.minecraft.world.entity;

public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING }
