/*
 * Checks rule code that runs without a game: the option values ColosseumOptions packs into a row
 * of clicks and reads back, and the crowns given for a win or a loss at each rank.
 */
package com.welneto.colosseum;

import static com.welneto.colosseum.ColosseumOptions.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ColosseumRulesTest {
    /** The five 6-bit chunks between the begin and go clicks, read back into the code. */
    private static int[] payload(int[] clicks) {
        int v = 0;
        // Each of the five payload clicks holds a 6-bit chunk offset by CHUNK. Shifting 6 bits per
        // click rebuilds a 30-bit value with the first click in the top bits.
        for (int i = 1; i <= 5; i++) v = v << 6 | (clicks[i] - CHUNK);
        return decode(v);
    }

    @Test
    void optionsSurviveTheClicksAndClampOutOfRange() {
        int[] clicks = clicks(encode(11, 63, 10, 31, 31, 3, 3));
        assertEquals(CUSTOM_BEGIN, clicks[0]);
        assertEquals(CUSTOM_GO, clicks[6]);
        assertArrayEquals(new int[]{11, 63, 10, 31, 31, 3, 3}, payload(clicks));
        assertArrayEquals(new int[]{2, 7, 6, 1, 0, 0, 1}, decode(encode(2, 7, 6, 1, 0, 0, 1)));
        // Each field is clamped into its range: 99 becomes 11 and 63, 11 becomes 10, negative
        // values become 0, and 9 becomes 3.
        assertArrayEquals(new int[]{11, 63, 10, 0, 0, 3, 0}, decode(encode(99, 99, 11, -1, -5, 9, -2)));
        // The third field decodes to at least 1, even from an encoding of all zeros.
        assertEquals(1, decode(encode(0, 0, 0, 0, 0, 0, 0))[2]);
        int[] ranked = rankedClicks(9);
        assertEquals(RANKED_BEGIN, ranked[0]);
        assertEquals(RANKED_GO, ranked[6]);
        assertArrayEquals(new int[]{9, 0, 1, 0, 0, 0, 0}, payload(ranked));
        assertFalse(available(TRIAL, false));
        assertEquals(7, sizeOf(TRIAL));
        assertEquals(12, teamsOf(11));
    }

    @Test
    void crownsScaleWithRank() {
        assertEquals(10, Crowns.win(1));
        assertEquals(17, Crowns.win(3));
        assertEquals(20, Crowns.win(4));
        assertEquals(40, Crowns.win(10));
        assertEquals(40, Crowns.win(15));
        assertEquals(4, Crowns.loss(-3));
        assertEquals(6, Crowns.loss(3));
        assertEquals(13, Crowns.loss(12));
    }
}
