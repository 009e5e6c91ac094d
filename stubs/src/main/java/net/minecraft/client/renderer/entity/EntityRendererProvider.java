// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider (host class; not the real source).
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

/** Makes the renderer of an entity type from the client's shared parts. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer is built from; the host makes it from the Minecraft singleton. */
    class Context {
        final EntityRenderDispatcher dispatcher;
        final Font font;
        private final Minecraft minecraft;

        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
            this.dispatcher = minecraft.getEntityRenderDispatcher();
            this.font = minecraft.font;
        }

        /**
         * No layer definitions are loaded, so every layer bakes to the humanoid bones by name (without
         * boxes), which is what the humanoid models look up.
         */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            Map<String, ModelPart> bones = new java.util.LinkedHashMap<>();
            for (String bone : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"})
                bones.put(bone, new ModelPart(List.of(), Map.of()));
            return new ModelPart(List.of(), bones);
        }

        public ModelManager m_266367_() { return minecraft.getModelManager(); }
        public ItemRenderer m_174025_() { return minecraft.m_91291_(); }
        public BlockRenderDispatcher m_234597_() { return minecraft.getBlockRenderer(); }
    }
}
