// Stand-in for Epic Fight's yesman.epicfight.api.client.model.transformer.VanillaModelTransformer (host class; not the real source).
package yesman.epicfight.api.client.model.transformer;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelPart;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Turns vanilla model parts (e.g. armour) into skinned mesh parts that follow their model part. */
public class VanillaModelTransformer {
    /** One vanilla model part: the model's root part, the child path to it, its name, its parent's inverse transform. */
    public record VanillaMeshPartDefinition(String partName, ModelPart root, List<String> path, OpenMatrix4f invertedParentTransform) {
        /** The part's current transform: its parent's inverse (the stand-in does not pose vanilla parts). */
        public Supplier<OpenMatrix4f> getModelPartAnimationProvider() {
            return () -> invertedParentTransform == null ? new OpenMatrix4f() : new OpenMatrix4f(invertedParentTransform);
        }
    }
}
