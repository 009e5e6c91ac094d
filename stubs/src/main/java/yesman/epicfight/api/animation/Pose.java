// Stand-in for Epic Fight's yesman.epicfight.api.animation.Pose (host class; not the real source).
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Joint name -> local transform at one moment of a clip; a joint not listed keeps its bind pose. */
public class Pose {
    private final Map<String, OpenMatrix4f> joints = new HashMap<>();

    public Pose() {}

    public void putJointData(String joint, OpenMatrix4f transform) { joints.put(joint, transform); }

    public OpenMatrix4f getOrDefault(String joint) {
        OpenMatrix4f m = joints.get(joint);
        return m == null ? new OpenMatrix4f() : m;
    }
}
