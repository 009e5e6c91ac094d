package com.welneto.invader;

import com.welneto.config.InvaderConfig;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Rewrites old look_ item ids in a copied tag onto bks_armor items: looks
 *  listed on a light, medium or ultra line become bandit, iron or steel;
 *  every other look becomes scaled. The rest of the tag is preserved. */
public final class LegacyArmour {
    public static CompoundTag upgrade(CompoundTag original) {
        // This works on a copy, so the caller's tag is left as it was.
        CompoundTag tag = original.m_6426_();
        visit(tag);
        return tag;
    }

    private static void visit(Tag tag) {
        if (tag instanceof CompoundTag c) {
            String id = c.m_128461_("id");
            if (id.startsWith("bks_invaders:look_")) {
                for (String piece : Looks.PIECES) {
                    if (id.endsWith("_" + piece)) {
                        // "bks_invaders:look_foo_chestplate" gives set "foo": the prefix and
                        // "_chestplate" are cut off.
                        String set = id.substring("bks_invaders:look_".length(),
                                id.length() - piece.length() - 1);
                        String replacement = "scaled";
                        for (String row : InvaderConfig.LEGACY_ARMOUR_LOOKS) {
                            // Entries are compared without their namespace and their "-piece" and
                            // "+helm" suffixes, so "ns:foo-boots+bar" matches set "foo".
                            if (Arrays.stream(row.split("\\s+"))
                                    .skip(1)
                                    .anyMatch(entry -> entry.split("[-+]")[0].replaceFirst("^[^:]*:", "").equals(set))) {
                                // When several lines list the set, the last one wins. Heavy lines
                                // and unknown weight words give scaled.
                                replacement = row.startsWith("light ") ? "bandit"
                                        : row.startsWith("medium ") ? "iron"
                                        : row.startsWith("ultra ") ? "steel"
                                        : "scaled";
                            }
                        }
                        c.m_128359_("id", "bks_armor:" + replacement + "_" + piece);
                        break;
                    }
                }
            }
            // Children are visited after the rewrite, so items nested in compounds or lists are
            // upgraded too.
            for (String key : c.m_128431_()) {
                visit(c.m_128423_(key));
            }
        } else if (tag instanceof ListTag list) {
            for (Tag child : list) {
                visit(child);
            }
        }
    }

    private LegacyArmour() {}
}
