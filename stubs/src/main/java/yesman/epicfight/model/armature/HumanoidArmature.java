// Stand-in for Epic Fight's yesman.epicfight.model.armature.HumanoidArmature (host class; not the real source).
package yesman.epicfight.model.armature;

import org.joml.Quaternionf;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

/**
 * The biped rig, in blocks, facing -Z: Root on the ground, Torso, Chest, Head, both arms with hands
 * and tool joints (a tool joint's -Z runs along the hand's -Y, so a held blade extends the arm),
 * both thighs. Facing -Z, the right side is +X.
 */
public class HumanoidArmature extends Armature {
    public HumanoidArmature() {
        super(joint("Root", 0, 0, 0, 0)
                .addSubJoint(joint("Torso", 0, 0.75F, 0, 0).addSubJoint(joint("Chest", 0, 0.45F, 0, 0)
                        .addSubJoint(joint("Head", 0, 0.3F, 0, 0))
                        .addSubJoint(joint("Arm_R", 0.375F, 0.2F, 0, 0).addSubJoint(joint("Hand_R", 0, -0.6F, 0, 0)
                                .addSubJoint(joint("Tool_R", 0, -0.1F, 0, -90))))
                        .addSubJoint(joint("Arm_L", -0.375F, 0.2F, 0, 0).addSubJoint(joint("Hand_L", 0, -0.6F, 0, 0)
                                .addSubJoint(joint("Tool_L", 0, -0.1F, 0, -90))))))
                .addSubJoint(joint("Thigh_R", 0.125F, 0.75F, 0, 0))
                .addSubJoint(joint("Thigh_L", -0.125F, 0.75F, 0, 0)));
    }

    private static Joint joint(String name, float x, float y, float z, float pitchDeg) {
        return new Joint(name, OpenMatrix4f.fromTransform(new Vec3f(x, y, z),
                new Quaternionf().rotateX((float) Math.toRadians(pitchDeg))));
    }
}
