package com.welneto.registry;

import com.welneto.invader.Looks;
import com.welneto.item.LookArmourItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

/** Look armour — appearance-only pieces (LookArmourItem), one per set piece
 *  and one per discrete helm. */
public final class InvaderLooks {

    /**
     * Insertion order is kept so all() yields pieces in registration order. Filled once, by
     * register().
     */
    private static final Map<String, RegistryObject<Item>> BY_ID = new LinkedHashMap<>();
    /**
     * Index-aligned with Looks.PIECES: PIECES[i] is registered as TYPES[i].
     */
    private static final ArmorItem.Type[] TYPES = {
            ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
            ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS};

    private InvaderLooks() {}

    /** Register every look piece. */
    public static void register() {
        // A second pass would register the same ids again and DeferredRegister rejects duplicates.
        if (!BY_ID.isEmpty()) return;   // idempotent
        for (String set : Looks.SETS) {
            // Each set gives four pieces, so N sets give 4N items before helms.
            for (int i = 0; i < 4; i++) {
                String id = Looks.itemId(set, Looks.PIECES[i]);
                // Copied to locals so the lambda captures this iteration's values.
                ArmorItem.Type type = TYPES[i];
                BY_ID.put(id, InvaderItems.ITEMS.register(id,
                        () -> new LookArmourItem(type, set)));
            }
        }
        // Discrete helms, registered as helmets only.
        for (String helm : Looks.HELMS) {
            // The piece name is "helmet", so item(helm, "helmet") finds discrete helms too.
            String id = Looks.itemId(helm, "helmet");
            BY_ID.put(id, InvaderItems.ITEMS.register(id,
                    () -> new LookArmourItem(ArmorItem.Type.HELMET, helm)));
        }
    }

    /** The look item for a set+piece, or null if not registered or not yet present. */
    @Nullable
    public static Item item(String set, String piece) {
        // Returns null before register() runs or before the registry is bound.
        RegistryObject<Item> ro = BY_ID.get(Looks.itemId(set, piece));
        return ro != null && ro.isPresent() ? ro.get() : null;
    }

    @Nullable
    public static Item byId(String id) {
        // No isPresent check, unlike item(). Call only after registration has completed.
        RegistryObject<Item> ro = BY_ID.get(id);
        return ro == null ? null : ro.get();
    }

    /**
     * Live view of the map, in registration order.
     */
    public static Iterable<RegistryObject<Item>> all() {
        return BY_ID.values();
    }
}
