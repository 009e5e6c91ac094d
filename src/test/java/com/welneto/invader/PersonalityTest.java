/*
 * Tests how Personality parses archetype weights, a save and load round trip that keeps the tier,
 * and how Tier clamps its level and nerve.
 */
package com.welneto.invader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class PersonalityTest {
    @Test
    void parseReadsWeightsAndSkipsUnknownIds() {
        // Three shares remain: duelist with weight 2; turtle with no weight, which defaults to 1;
        // and berserker, whose unreadable weight x also becomes 1. nobody:3 is dropped.
        List<Personality.Share> shares = Personality.parse("duelist:2+turtle nobody:3, berserker:x");
        assertEquals(3, shares.size());
        assertEquals(Archetype.DUELIST, shares.get(0).archetype());
        assertEquals(2.0, shares.get(0).weight());
        assertEquals(1.0, shares.get(1).weight());
        assertEquals(Archetype.BERSERKER, shares.get(2).archetype());
        assertEquals(1.0, shares.get(2).weight());
        assertEquals(0, Personality.parse(null).size());
    }

    @Test
    void saveAndLoadKeepMindAndTier() {
        Personality mind = new Personality(Personality.parse("duelist:1+turtle:3"), new Tier(7));
        Personality back = Personality.load(mind.save());
        assertEquals(mind.label(), back.label());
        // Turtle, with weight 3, comes before Duelist, with weight 1, even though duelist was
        // parsed first.
        assertEquals("Turtle/Duelist", back.label());
        assertEquals(mind.tier.level(), back.tier.level());
    }

    @Test
    void tierClampsToItsRange() {
        assertEquals(1, new Tier(-4).level());
        assertEquals(10, new Tier(99).level());
        assertEquals(0.08, new Tier(99).nerve());
        assertEquals(1.5, new Tier(0).nerve());
    }
}
