/*
 * Checks how ratings map to ranks, the floor rating of each rank, a rank name, and the Elo-style
 * rating change after a fight.
 */
package com.welneto.colosseum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RanksTest {
    @Test
    void ratingsMapToRanksAndFloorsAgree() {
        assertEquals(1, Ranks.rank(899));
        assertEquals(2, Ranks.rank(900));
        assertEquals(10, Ranks.rank(5000));
        assertEquals("Lord of the Arena", Ranks.name(12));
        // For ranks 2 to 10, the floor is the lowest rating of that rank, and one point below it
        // falls in the rank before.
        for (int rank = 2; rank <= 10; rank++) {
            assertEquals(rank, Ranks.rank(Ranks.floor(rank)));
            assertEquals(rank - 1, Ranks.rank(Ranks.floor(rank) - 1));
        }
    }

    @Test
    void eloChangeFollowsExpectation() {
        assertEquals(1050, Ranks.ratingOf(3));
        assertEquals(18, Ranks.change(1000, 3, true));
        assertEquals(-14, Ranks.change(1000, 3, false));
    }
}
