/*
 * Feeds PlayerTags a short run of observations: one sighting leaves strength 0, a second agreeing
 * one makes the tag held, a split record is known but not held, and forget empties the summary.
 */
package com.welneto.pvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerTagsTest {
    @Test
    void aTagNeedsEvidenceAndALeanToBeRead() {
        PlayerTags tags = new PlayerTags();
        tags.observe(PlayerTags.Tag.MASHER, true);
        assertEquals(0.0, tags.strength(PlayerTags.Tag.MASHER));
        tags.observe(PlayerTags.Tag.MASHER, true);
        assertTrue(tags.has(PlayerTags.Tag.MASHER));
        tags.observe(PlayerTags.Tag.JUMPER, true);
        tags.observe(PlayerTags.Tag.JUMPER, false);
        assertTrue(tags.known(PlayerTags.Tag.JUMPER));
        assertFalse(tags.has(PlayerTags.Tag.JUMPER));
        assertEquals("masher", tags.summary());
        tags.forget();
        assertEquals("", tags.summary());
    }
}
