/*
 * Maps integer skin ids to bundled texture locations and says whether a skin uses the slim model,
 * with one id set apart for the boss texture. The slim flags and texture locations are filled
 * once, by index from 0 to COUNT - 1, in the static blocks. pick chooses an index whose slim flag
 * matches the request, preferring indices not already in taken. slim and texture wrap any other id
 * into that index range, so they accept any int.
 */
package com.welneto.entity;

/** Bundled invader skin textures. */
public final class InvaderSkins {

    private static final int COUNT = 42;
    /** Skin id reserved for the boss texture. */
    public static final int BANDIT_KING = 1000;
    private static final net.minecraft.resources.ResourceLocation KING_TEXTURE = new net.minecraft.resources.ResourceLocation(
            "bks_invaders", "textures/entity/invader/bandit_king.png");
    private static final boolean[] SLIM = new boolean[COUNT];
    static {
        // Indices 5, 11 and 15 through 23 use the slim model; every other index uses the wide model.
        for (int i : new int[] { 5, 11, 15, 16, 17, 18, 19, 20, 21, 22, 23 }) SLIM[i] = true;
    }
    private static final net.minecraft.resources.ResourceLocation[] TEXTURES =
            new net.minecraft.resources.ResourceLocation[COUNT];
    static {
        for (int i = 0; i < COUNT; i++) {
            TEXTURES[i] = new net.minecraft.resources.ResourceLocation(
                    "bks_invaders", "textures/entity/invader/invader_" + i + ".png");
        }
    }

    public static int count() {
        return COUNT;
    }

    /**
     * Prefers a matching index not in taken, then any matching index. Example: fem true with taken
     * {5, 11} leaves fresh as 15 to 23. With every slim index taken, the pick falls back to all
     * eleven slim indices, so duplicates are allowed.
     */
    public static int pick(net.minecraft.util.RandomSource random, boolean fem, java.util.Set<Integer> taken) {
        java.util.List<Integer> kind = new java.util.ArrayList<>();
        java.util.List<Integer> fresh = new java.util.ArrayList<>();
        for (int i = 0; i < COUNT; i++) {
            if (SLIM[i] != fem) continue;
            kind.add(i);
            if (!taken.contains(i)) fresh.add(i);
        }
        java.util.List<Integer> pool = !fresh.isEmpty() ? fresh : !kind.isEmpty() ? kind
                : java.util.List.of(random.m_188503_(COUNT));
        return pool.get(random.m_188503_(pool.size()));
    }

    public static boolean slim(int skin) {
        // BANDIT_KING is tested first so it never wraps to index 34 (1000 mod 42). Other ids wrap
        // with floorMod, so -1 reads index 41 and 45 reads index 3.
        return skin != BANDIT_KING && SLIM[Math.floorMod(skin, COUNT)];
    }

    public static net.minecraft.resources.ResourceLocation texture(int skin) {
        // Uses the same wrapping as slim, so an id outside 0 to 41 shows the texture of its
        // wrapped index.
        return skin == BANDIT_KING ? KING_TEXTURE : TEXTURES[Math.floorMod(skin, COUNT)];
    }

    private InvaderSkins() {}
}
