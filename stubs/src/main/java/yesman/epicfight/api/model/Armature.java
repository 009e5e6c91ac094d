// Stand-in for Epic Fight's yesman.epicfight.api.model.Armature (host class; not the real source).
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A joint tree; poses it into model space. */
public class Armature {
    public final Joint rootJoint;
    private final Map<String, Joint> jointsByName = new HashMap<>();

    public Armature(Joint rootJoint) {
        this.rootJoint = rootJoint;
        index(rootJoint);
    }

    private void index(Joint j) {
        jointsByName.put(j.getName(), j);
        j.getSubJoints().forEach(this::index);
    }

    public boolean hasJoint(String name) { return jointsByName.containsKey(name); }

    public Joint searchJointByName(String name) { return jointsByName.get(name); }

    /** Model-space transform of the joint under the pose: root to joint, bind times pose at each step. */
    public OpenMatrix4f getBoundTransformFor(Pose pose, Joint joint) {
        OpenMatrix4f m = OpenMatrix4f.mul(joint.getLocalTransform(), pose.getOrDefault(joint.getName()));
        for (Joint j = joint.getParent(); j != null; j = j.getParent()) {
            m = OpenMatrix4f.mul(OpenMatrix4f.mul(j.getLocalTransform(), pose.getOrDefault(j.getName())), m);
        }
        return m;
    }
}
