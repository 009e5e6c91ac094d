// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes (host class; not the real source).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Default attribute sets by entity type. The launcher hands SUPPLIERS to Forge's
 *  EntityAttributeCreationEvent; vanilla types register theirs when EntityType loads. */
public class DefaultAttributes {
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LivingEntity.livingAttributes().m_22265_();
    }
}
