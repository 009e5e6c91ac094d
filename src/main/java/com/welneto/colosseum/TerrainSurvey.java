/*
 * Yields survey points through repeated `next()` calls, with `x()`, `z()` and `centre()` read
 * after each true result. The first call gives the centre. Two passes then walk the same grid,
 * spaced about every four blocks and including both edges. The first pass emits points within 4 of
 * a 16-block lattice on both axes, and the second pass emits the rest.
 */
package com.welneto.colosseum;

/**
 * Survey sample order over a rectangle.
 *
 * <p>The centre comes first, then the grid points near a 16-block lattice,
 * then the remaining grid points.</p>
 */
final class TerrainSurvey {
    private final int minX, minZ, spanX, spanZ, nx, nz;
    private int pass = -1, ix, iz, x, z;
    private boolean centre;

    TerrainSurvey(int minX, int minZ, int maxX, int maxZ) {
        this.minX = minX;
        this.minZ = minZ;
        this.spanX = maxX - minX;
        this.spanZ = maxZ - minZ;
        // A span of 30 gives nx = 8, so points sit at offsets 0, 3, 7, … 30.
        nx = Math.max(1, (spanX + 3) / 4);
        nz = Math.max(1, (spanZ + 3) / 4);
    }

    int x() { return x; }
    int z() { return z; }
    boolean centre() { return centre; }

    boolean next() {
        if (pass == -1) {
            pass = 0;
            centre = true;
            x = (minX + minX + spanX) / 2;
            z = (minZ + minZ + spanZ) / 2;
            return true;
        }
        centre = false;
        while (pass < 2) {
            if (ix > nx) { pass++; ix = 0; iz = 0; continue; }
            x = minX + spanX * ix / nx;
            z = minZ + spanZ * iz / nz;
            iz++;
            if (iz > nz) { iz = 0; ix++; }
            boolean coarse = Math.floorMod(x - minX, 16) < 4 && Math.floorMod(z - minZ, 16) < 4;
            if (coarse == (pass == 0)) return true;
        }
        return false;
    }
}
