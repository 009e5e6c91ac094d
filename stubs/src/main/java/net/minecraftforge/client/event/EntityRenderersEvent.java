// Stand-in for Forge's net.minecraftforge.client.event.EntityRenderersEvent (host class; not the real source).
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

/** Client mod-bus events about entity renderers. */
public class EntityRenderersEvent extends Event {
    /** Mods name the renderer factory of their entity and block entity types; the host keeps them in its maps. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entities;
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities;

        public RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> entities,
                Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities) {
            this.entities = entities;
            this.blockEntities = blockEntities;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            entities.put(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            blockEntities.put(type, provider);
        }
    }
}
