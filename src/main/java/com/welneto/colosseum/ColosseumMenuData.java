/*
 * Returns the tag from source.m_6426_() after removing three keys from its record compound. It
 * also trims each store offer's items list to only its first entry.
 */
package com.welneto.colosseum;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Builds the screen's copy of the data: drops server-side record fields and keeps one icon item per offer. */
public final class ColosseumMenuData {

    public static CompoundTag forScreen(CompoundTag source) {
        CompoundTag data = source.m_6426_();
        CompoundTag record = data.m_128469_("record");
        record.m_128473_("crowns");
        record.m_128473_("experienceMigrated");
        record.m_128473_("pendingExperience");
        // The type ids 10 and 8 are the NBT tag types for compound and string lists.
        ListTag offers = data.m_128437_("store", 10);
        for (int i = 0; i < offers.size(); i++) {
            CompoundTag offer = offers.m_128728_(i);
            ListTag items = offer.m_128437_("items", 8);
            // Lists with zero or one entry are left as they are; three items become a list holding
            // only the first.
            if (items.size() > 1) {
                ListTag icon = new ListTag();
                icon.add(items.get(0).m_6426_());
                offer.m_128365_("items", icon);
            }
        }
        return data;
    }

    private ColosseumMenuData() {}
}
