/*
 * Paints fixed detail areas onto look armour sheets: a leather strip, a steel or gilded strip,
 * and, on helmet sheets of listed helms, helmet shading in a colour averaged from the sheet
 * itself. All drawing uses a 128 by 128 texel grid scaled to the real image, so on a 256 by 256
 * sheet each texel becomes a 2 by 2 pixel block. setOf decides which sheets qualify, and apply
 * paints them. plateMetal and barbuteLayers supply LookFinishes with a sampled metal colour and
 * the barbute's fabric and mail bands.
 */
package com.welneto.client;

import com.welneto.invader.Looks;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Set;

/** Paints small material details onto look armour textures. */
final class LookDetails {
    /**
     * Closed-face helms: apply gives these a face plate with eye slits and breathing holes on top
     * of the crown colour.
     */
    private static final Set<String> CLOSED = Set.of(
            "gothic_harness",
            "milanese_harness",
            "sallet_and_bevor",
            "crusader_harness",
            "munition_harness",
            "plate_harness",
            "white_harness",
            "churburg_harness",
            "kastenbrust",
            "great_helm",
            "jousting_harness",
            "gilded_jousting",
            "maximilian_harness",
            "fluted_gothic",
            "blackened_gothic",
            "dark_lord",
            "valyrian_steel",
            "kuttenberg_plate",
            "talmberg_harness",
            "closed_burgonet",
            "barbute_harness",
            "surcoated_harness"
    );
    /**
     * Open helms get only the recoloured crown strip, with no face plate.
     */
    private static final Set<String> OPEN = Set.of(
            "half_armour",
            "blued_half_armour",
            "cuirassier_harness",
            "northern_harness",
            "gilded_kastenbrust",
            "zischagge",
            "comb_burgonet",
            "three_bar_pot",
            "open_pot"
    );

    private LookDetails() {
    }

    /**
     * Returns the file name before the last "_layer_" when the sheet is in the look folder,
     * outside any sculpt folder, and names a set or helm that is not sculpted; otherwise returns
     * an empty string. For example ".../look/kastenbrust_layer_1.png" gives "kastenbrust" when
     * Looks lists it.
     */
    static String setOf(String path) {
        if (!path.startsWith("textures/models/armor/look/") || path.contains("/sculpt/")) return "";
        int marker = path.lastIndexOf("_layer_");
        if (marker < 0) return "";
        String piece = path.substring(path.lastIndexOf('/') + 1, marker);
        return !Looks.SCULPTED.contains(piece) && (Looks.SETS.contains(piece) || Looks.HELMS.contains(piece))
                ? piece : "";
    }

    static void apply(NativeImage image, String set, boolean helmet) {
        // Sheets under 128 pixels on either side are left unchanged; below that size the integer
        // division would make the scale zero. Width and height are scaled separately, so a 256 by
        // 128 sheet draws 2 by 1 pixels per texel.
        if (image.m_84982_() < 128 || image.m_85084_() < 128) return;
        int scale = image.m_84982_() / 128;
        int height = image.m_85084_() / 128;

        boolean gothic = set.equals("dark_lord") || set.equals("blackened_gothic") || set.equals("valyrian_steel");
        int leather = gothic ? rgba(47, 39, 35) : rgba(85, 57, 37);
        fill(image, 96, 112, 32, 16, leather, scale, height);
        fill(image, 112, 96, 16, 8, set.startsWith("gilded_") ? rgba(173, 132, 66) : rgba(153, 161, 169), scale, height);

        // Clear the helmet detail area; head sheets of known helms repaint it below.
        fill(image, 96, 96, 16, 16, 0, scale, height);
        // Sheets not flagged as helmets, and helms in neither list, keep the cleared area
        // transparent.
        if (!helmet || !(CLOSED.contains(set) || OPEN.contains(set))) return;

        // The colour is sampled before any helmet painting, so it comes from the sheet's own
        // texels 8 to 15 in the top 8 rows.
        int metal = crown(image, scale, height);
        if (set.equals("barbute_harness")) {
            // Copy row 27 into row 28.
            for (int y = 28 * height; y < 29 * height; y++) {
                for (int x = 16 * scale; x < 40 * scale; x++) {
                    // Adding y % height keeps the same sub-row, so at height 2 pixel rows 56 and
                    // 57 copy rows 54 and 55, across texels 16 to 39.
                    image.m_84988_(x, y, image.m_84985_(x, 27 * height + y % height));
                }
            }
            // Shade the sides, the skull cap and the front with its T-shaped slit.
            for (int y = 0; y < 10; y++) {
                for (int x = 0; x < 8; x++) {
                    // side is the distance to the nearer edge column: 0 for columns 0 and 7, and 1
                    // for columns 1 and 6. For example the top-left texel gets 0.57 × 0.77, about
                    // 0.44 of the metal brightness.
                    int side = Math.min(x, 7 - x);
                    double shade = side == 0 ? .57 : side == 1 ? .76 : 1;
                    if (y < 2) shade *= .77;
                    else if (y < 5) shade *= 1.12;
                    else if (y >= 8) shade *= .74;
                    if (y == 6 && side >= 2) shade *= .85;
                    fill(image, 20 + x, 20 + y, 1, 1, shade(metal, shade), scale, height);
                }
            }
            for (int y = 0; y < 8; y++) {
                for (int x = 8; x < 16; x++) {
                    boolean rim = y == 0 || y == 7 || x == 8 || x == 15;
                    fill(image, x, y, 1, 1, shade(metal, rim ? .72 : 1.08), scale, height);
                }
            }
            for (int y = 8; y < 16; y++) {
                for (int x = 8; x < 16; x++) {
                    // The T is a bar across row 11 from texel 9 to 14, plus a vertical slot two
                    // texels wide at columns 11 and 12 from row 12 down.
                    boolean slit = y == 11 && x >= 9 && x <= 14 || y >= 12 && (x == 11 || x == 12);
                    double shade = x == 8 || x == 15 ? .60
                            : y == 8 ? .75 : y <= 9 ? 1.12 : y == 10 ? .72 : x == 10 || x == 13 ? 1.08 : .83;
                    fill(image, x, y, 1, 1, slit ? rgba(29, 34, 39) : shade(metal, shade), scale, height);
                }
            }
            return;
        }
        fill(image, 96, 96, 16, 8, shade(metal, 1.08), scale, height);

        if (CLOSED.contains(set)) {
            fill(image, 96, 104, 8, 8, shade(metal, 1.12), scale, height);
            fill(image, 104, 104, 8, 8, shade(metal, .86), scale, height);
            for (int y = 11; y < 16; y++) {
                for (int x = 8; x < 16; x++) {
                    // Row 11 gets two-texel eye slits on either side of a centre bridge, and row
                    // 14 gets a breathing hole at each edge, all in the same dark colour as the
                    // barbute slit.
                    boolean narrowSlit = y == 11 && (x == 9 || x == 10 || x == 13 || x == 14);
                    boolean breathing = y == 14 && (x == 8 || x == 15);
                    double shade = x == 8 || x == 15 ? .72 : x == 11 || x == 12 ? 1.08 : .94;
                    fill(image, x, y, 1, 1, narrowSlit || breathing ? rgba(29, 34, 39) : shade(metal, shade), scale, height);
                }
            }
        }
    }

    static int plateMetal(NativeImage chest) {
        return crown(chest, chest.m_84982_() / 128, chest.m_85084_() / 128);
    }

    /**
     * Paints 128-grid rows 112 to 127 with striped fabric in texels 0 to 23 and mail in texels 32
     * to 55. LookFinishes calls this after recolouring, so these colours are kept as set.
     */
    static void barbuteLayers(NativeImage image) {
        if (image.m_84982_() < 128 || image.m_85084_() < 128) return;
        int scale = image.m_84982_() / 128;
        int height = image.m_85084_() / 128;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 24; x++) {
                int fabric = x % 6 < 2 ? rgba(72, 32, 39) : x % 6 < 4 ? rgba(103, 44, 52) : rgba(88, 37, 45);
                fill(image, x, 112 + y, 1, 1, fabric, scale, height);
                // Odd rows shift the link pattern by two texels, so the dark links fall at columns
                // 0 and 4 on even rows and at columns 2 and 6 on odd rows.
                int link = (x + (y % 2) * 2) % 4;
                int mail = link == 0 ? rgba(55, 60, 65) : link == 1 ? rgba(82, 89, 95) : rgba(67, 74, 80);
                fill(image, 32 + x, 112 + y, 1, 1, mail, scale, height);
            }
        }
    }

    /**
     * Averages the pixels that are at least half opaque and not near black, then scales the result
     * so its strongest channel reaches at least 110. An average of (44, 50, 55) lifts by 2 to (88,
     * 100, 110). When no pixel qualifies, it returns a fixed grey.
     */
    private static int crown(NativeImage image, int scale, int height) {
        long r = 0, g = 0, b = 0;
        int count = 0;
        for (int y = 0; y < 8 * height; y++) {
            for (int x = 8 * scale; x < 16 * scale; x++) {
                int pixel = image.m_84985_(x, y);
                if (pixel >>> 24 < 128) continue;
                int colourR = pixel & 255;
                int colourG = (pixel >>> 8) & 255;
                int colourB = (pixel >>> 16) & 255;
                if (Math.max(colourR, Math.max(colourG, colourB)) < 40) continue;
                r += colourR;
                g += colourG;
                b += colourB;
                count++;
            }
        }
        if (count == 0) return rgba(130, 140, 151);
        int red = (int) (r / count);
        int green = (int) (g / count);
        int blue = (int) (b / count);
        double lift = Math.max(1, 110.0 / Math.max(red, Math.max(green, blue)));
        return rgba(
                (int) Math.min(255, red * lift),
                (int) Math.min(255, green * lift),
                (int) Math.min(255, blue * lift)
        );
    }

    /**
     * Multiplies each colour channel, truncating and capping it at 255; the returned pixel is
     * always opaque.
     */
    private static int shade(int pixel, double amount) {
        return rgba(
                (int) Math.min(255, (pixel & 255) * amount),
                (int) Math.min(255, ((pixel >>> 8) & 255) * amount),
                (int) Math.min(255, ((pixel >>> 16) & 255) * amount)
        );
    }

    private static int rgba(int r, int g, int b) {
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    /**
     * u, v, w and h are 128-grid texels; each is multiplied by the horizontal or vertical scale so
     * whole pixel blocks are covered.
     */
    private static void fill(NativeImage image, int u, int v, int w, int h, int pixel, int scale, int height) {
        for (int y = v * height; y < (v + h) * height; y++) {
            for (int x = u * scale; x < (u + w) * scale; x++) image.m_84988_(x, y, pixel);
        }
    }
}
