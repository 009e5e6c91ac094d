/*
 * Passes LegacyArmour.upgrade a saved tag whose ArmorItems list holds four old look ids, then
 * checks the id each slot receives.
 */
package com.welneto.invader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

/** Old look ids in a saved invader become the bks_armor set of the weight line that lists them (namespaced entries). */
class LegacyArmourTest {
    @Test
    void oldLooksTakeTheSetOfTheirWeightLine() {
        CompoundTag saved = new CompoundTag();
        ListTag armour = new ListTag();
        // The order is chest, boots, helmet, legs, so each index read below matches the look
        // placed there.
        for (String look : new String[]{"saxon_tunic_chestplate", "byrnie_boots", "hound_helmet", "nobody_leggings"}) {
            CompoundTag item = new CompoundTag();
            item.m_128359_("id", "bks_invaders:look_" + look);
            armour.add(item);
        }
        saved.m_128365_("ArmorItems", armour);
        ListTag out = LegacyArmour.upgrade(saved).m_128437_("ArmorItems", 10);
        assertEquals("bks_armor:bandit_chestplate", out.m_128728_(0).m_128461_("id"));
        assertEquals("bks_armor:iron_boots", out.m_128728_(1).m_128461_("id"));
        assertEquals("bks_armor:scaled_helmet", out.m_128728_(2).m_128461_("id"));
        assertEquals("bks_armor:scaled_leggings", out.m_128728_(3).m_128461_("id"));
        // The input list still holds the old id afterwards, so upgrade leaves the given tag's list
        // unchanged.
        assertEquals("bks_invaders:look_byrnie_boots", armour.m_128728_(1).m_128461_("id"));
    }
}
