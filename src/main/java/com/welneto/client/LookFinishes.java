/*
 * Turns look armour texture ids into baked dynamic textures through four steps in this order:
 * LookDetails painting, garment bands copied from the set's layer 1 sheet, a finish recolour, and
 * barbute bands. texture() returns the source id unchanged when none of these applies. Otherwise
 * it bakes once per source and material pair and keeps the result in a map until clear() releases
 * the dynamic textures and empties the map.
 */
package com.welneto.client;

import com.welneto.BksInvaders;
import com.welneto.invader.GearFinish;
import com.welneto.invader.Looks;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** Bakes detailed and recoloured look textures, cached per source and finish. */
public final class LookFinishes {
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    /**
     * These are the dark and light ends of each finish's colour ramp, one row per GearFinish in
     * declaration order, because finishPixel indexes them by ordinal.
     */
    private static final int[][] SHADOW = {
            {0x23, 0x2A, 0x30}, {0x4B, 0x2B, 0x13}, {0x14, 0x3D, 0x43}, {0x1C, 0x18, 0x1E}
    };
    private static final int[][] SHINE = {
            {0xDD, 0xE9, 0xEE}, {0xF2, 0xCF, 0x7B}, {0xA9, 0xEF, 0xE8}, {0x7E, 0x70, 0x7B}
    };

    private LookFinishes() {
    }

    public static ResourceLocation texture(String source, String material) {
        ResourceLocation original = ResourceLocation.m_135820_(source);
        if (material.isEmpty() && !garmentAtlas(original)
                && LookDetails.setOf(original.m_135815_()).isEmpty()) return original;
        GearFinish finish = material.isEmpty() ? null : GearFinish.byId(material);
        // The key joins source and material, so one sheet gets a separate baked texture for each
        // finish. A failed bake caches the original id and is not retried until clear().
        return CACHE.computeIfAbsent(source + "|" + material, key -> bake(original, finish));
    }

    private static ResourceLocation bake(ResourceLocation original, GearFinish finish) {
        final Minecraft minecraft = Minecraft.m_91087_();
        NativeImage image = null;
        try (InputStream input = minecraft.m_91098_().m_215595_(original)) {
            image = NativeImage.m_85058_(input);
            String detailSet = LookDetails.setOf(original.m_135815_());
            if (!detailSet.isEmpty()) LookDetails.apply(image, detailSet, original.m_135815_().contains("_layer_1"));
            if (garmentAtlas(original)) {
                // Paint the garment bands of this sheet from the matching layer 1 sheet.
                ResourceLocation chestId = ResourceLocation.m_135820_(original.toString().replace("_layer_2.png", "_layer_1.png"));
                try (InputStream chestInput = minecraft.m_91098_().m_215595_(chestId);
                     NativeImage shirt = NativeImage.m_85058_(chestInput)) {
                    if (image.m_84982_() >= 128 && image.m_85084_() >= 128
                            && shirt.m_84982_() >= 128 && shirt.m_85084_() >= 128) {
                        int sampleScale = image.m_84982_() / 128;
                        int sampleHeight = image.m_85084_() / 128;
                        boolean cloth = original.m_135815_().contains("/saxon_tunic_layer_")
                                || original.m_135815_().contains("/surcoated_harness_layer_");
                        boolean surcoat = original.m_135815_().contains("/surcoated_harness_layer_");
                        boolean barbute = detailSet.equals("barbute_harness");
                        int sampledMetal = LookDetails.plateMetal(shirt);
                        if (finish != null) {
                            // Turn the sampled metal grey so the finish recolours it.
                            int neutral = (((sampledMetal & 255) * 3 + ((sampledMetal >>> 8) & 255) * 6
                                    + ((sampledMetal >>> 16) & 255)) / 10);
                            sampledMetal = 0xFF000000 | (neutral << 16) | (neutral << 8) | neutral;
                        }
                        // Cloth copies shirt pixels into its band; plate is shaded metal.
                        int destinationY = (cloth ? 112 : 80) * sampleHeight;
                        int destinationX = (cloth ? 0 : 96) * sampleScale;
                        for (int y = 0; y < 16 * sampleHeight; y++) {
                            for (int x = 0; x < 8 * sampleScale; x++) {
                                // With both sheets 128 wide and no surcoat, sourceX is 20 + x and
                                // sourceY is 22 + 6y/16, so the 16 band rows repeat shirt rows 22
                                // to 27. A surcoat instead stretches a 6 by 10 texel area starting
                                // at (1, 45).
                                int sourceX = (surcoat ? 1 : 20) * shirt.m_84982_() / 128
                                        + x * shirt.m_84982_() * (surcoat ? 6 : 8) / (image.m_84982_() * 8);
                                int sourceY = (surcoat ? 45 : 22) * shirt.m_85084_() / 128
                                        + y * shirt.m_85084_() * (surcoat ? 10 : 6) / (image.m_85084_() * 16);
                                // Barbute plate darkens every fifth row and brightens the row
                                // after it, with column bands set by position within each 8-texel
                                // group. Other plate cycles through 0.94, 0.97 and 1.00 along
                                // diagonals.
                                int pixel = cloth ? shirt.m_84985_(sourceX, sourceY)
                                        : shadeCloth(sampledMetal, barbute
                                        ? (((y / sampleHeight) % 5 == 0) ? .61
                                        : ((y / sampleHeight) % 5 == 1) ? 1.10
                                        : ((x / sampleScale) % 8 < 2) ? .69
                                        : ((x / sampleScale) % 8 < 5) ? .97 : .81)
                                        : .94 + ((x / sampleScale + y / sampleHeight) % 3) * .03);
                                image.m_84988_(destinationX + x, destinationY + y, pixel);
                                image.m_84988_(destinationX + x + 8 * sampleScale, destinationY + y,
                                        shadeCloth(pixel, 0.90));
                                image.m_84988_(destinationX + x + 16 * sampleScale, destinationY + y,
                                        shadeCloth(pixel, 0.82));
                            }
                        }
                    }
                }
            }
            // The finish runs after details and bands, so painted metal is recoloured too; the
            // barbute fabric and mail are painted after it and keep their colours.
            if (finish != null) {
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        image.m_84988_(x, y, finishPixel(image.m_84985_(x, y), finish));
                    }
                }
            }
            if (detailSet.equals("barbute_harness")) LookDetails.barbuteLayers(image);
            DynamicTexture texture = new DynamicTexture(image);
            // The texture manager registers the image under a generated name in the minecraft
            // namespace built from this prefix, and clear() relies on that name to find what to
            // release.
            return minecraft.m_91097_().m_118490_(
                    "invader_" + (finish == null ? "cloth" : finish.id), texture);
        } catch (Exception e) {
            // On success the image is handed to the DynamicTexture, so it is closed only here. The
            // original id is returned and cached, so a missing or unreadable sheet is drawn
            // unbaked.
            if (image != null) image.close();
            BksInvaders.LOGGER.warn("[invaders] Cannot prepare {} finish for {}: {}",
                    finish, original, e.toString());
            return original;
        }
    }

    /**
     * True only for look .png sheets in bks_invaders whose piece name, the part before the last
     * "_layer_", maps to a model file starting with cloth_ or plate_.
     */
    private static boolean garmentAtlas(ResourceLocation source) {
        String path = source.m_135815_();
        String prefix = "textures/models/armor/look/";
        int marker = path.lastIndexOf("_layer_");
        if (!source.m_135827_().equals("bks_invaders") || !path.startsWith(prefix)
                || marker < 0 || !path.endsWith(".png")) return false;
        String model = Looks.modelFile(path.substring(path.lastIndexOf('/') + 1, marker));
        return model.startsWith("cloth_") || model.startsWith("plate_");
    }

    private static int shadeCloth(int pixel, double shade) {
        int red = (int) Math.min(255, Math.round((pixel & 255) * shade));
        int green = (int) Math.min(255, Math.round(((pixel >>> 8) & 255) * shade));
        int blue = (int) Math.min(255, Math.round(((pixel >>> 16) & 255) * shade));
        return (pixel & 0xFF000000) | (blue << 16) | (green << 8) | red;
    }

    static int finishPixel(int pixel, GearFinish finish) {
        int alpha = pixel >>> 24;
        if (alpha == 0) return pixel;
        int red = pixel & 255;
        int green = (pixel >>> 8) & 255;
        int blue = (pixel >>> 16) & 255;
        int max = Math.max(red, Math.max(green, blue));
        int min = Math.min(red, Math.min(green, blue));
        // Transparent, dark, strongly coloured and warm pixels are left alone, so only greyish or
        // cool pixels are recoloured.
        if (max < 48 || max - min > 48 || red > blue + 15 || green > blue + 22) return pixel;

        // Rec. 709 luminance picks a point between the shadow and shine colours; NETHERITE's
        // exponent of 1.2 darkens midtones, while 0.9 lightens them. For grey 128, light is 0.502
        // and curve is 0.538, so red with the first table row becomes 35 + 186 × 0.538, about 135.
        double light = (red * 0.2126 + green * 0.7152 + blue * 0.0722) / 255.0;
        int[] shadow = SHADOW[finish.ordinal()];
        int[] shine = SHINE[finish.ordinal()];
        double curve = Math.pow(light, finish == GearFinish.NETHERITE ? 1.2 : 0.9);
        red = (int) Math.round(shadow[0] + (shine[0] - shadow[0]) * curve);
        green = (int) Math.round(shadow[1] + (shine[1] - shadow[1]) * curve);
        blue = (int) Math.round(shadow[2] + (shine[2] - shadow[2]) * curve);
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    public static void clear() {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // Only ids in the generated dynamic form are released; original ids cached after a failed
        // bake stay untouched.
        CACHE.values().stream()
                .filter(id -> id.m_135827_().equals("minecraft")
                        && id.m_135815_().startsWith("dynamic/invader_"))
                .distinct().forEach(textures::m_118513_);
        CACHE.clear();
    }
}
