// Stand-in for Epic Fight's yesman.epicfight.api.animation.Joint (host class; not the real source).
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.List;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** One bone of an armature: its bind transform relative to its parent, and its children. */
public class Joint {
    private final String name;
    private final OpenMatrix4f localTransform;
    private final List<Joint> subJoints = new ArrayList<>();
    private Joint parent;

    public Joint(String name, OpenMatrix4f localTransform) {
        this.name = name;
        this.localTransform = localTransform;
    }

    public Joint addSubJoint(Joint child) { child.parent = this; subJoints.add(child); return this; }

    public String getName() { return name; }

    public Joint getParent() { return parent; }

    public List<Joint> getSubJoints() { return subJoints; }

    public OpenMatrix4f getLocalTransform() { return localTransform; }

    @Override public String toString() { return name; }
}
