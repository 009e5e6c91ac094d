/*
 * Turns each armour look's JSON resource into one HumanoidModel per worn piece and hands those
 * models to the armour render. modelFor maps the slot to a piece name and the set to a look file,
 * and checks FAILED before CACHE. The first request for a look runs load, which reads the file and
 * calls bake. bake builds a mesh per piece, with seven fixed humanoid bones and nested bones added
 * recursively by bone. RELOAD empties both maps and the finish cache, so every look is read again
 * after a resource reload.
 */
package com.welneto.client;

import com.welneto.BksInvaders;
import com.welneto.invader.Looks;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Builds vanilla {@link HumanoidModel}s from the look JSON files, baked through the same
 * {@code LayerDefinition} code vanilla uses. Models are cached per look file; looks that fail to load are
 * remembered and answered with the fallback model.
 */
public final class LookModels {

    /**
     * Keyed by look file name, then by piece name such as "helmet". A look whose load threw is
     * stored here as an empty map, so any piece lookup on it gives null and the caller gets the
     * fallback.
     */
    private static final Map<String, Map<String, HumanoidModel<?>>> CACHE = new ConcurrentHashMap<>();
    /**
     * Looks whose load threw. modelFor checks this set first, so a broken look file is read once
     * per reload and is not retried on every frame.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /** Drop the finish cache, the models and the failed looks when the resources reload. */
    public static final ResourceManagerReloadListener RELOAD = rm -> {
        // Clearing FAILED as well as CACHE means a look that failed before is loaded again after
        // the resources change.
        LookFinishes.clear();
        CACHE.clear();
        FAILED.clear();
    };

    private LookModels() {
    }

    /** The model for an equipment slot, or the supplied fallback when the look has no such piece. */
    public static HumanoidModel<?> modelFor(String set, EquipmentSlot slot, HumanoidModel<?> fallback) {
        // Only the four armour slots have a piece name. Hand slots and any other slot give null
        // and fall straight back.
        String piece = switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            case FEET -> "boots";
            default -> null;
        };
        if (piece == null) {
            return fallback;
        }
        // The look file, not the set, is the cache key, so sets that share one look file share the
        // same models.
        String look = Looks.modelFile(set);
        if (FAILED.contains(look)) {
            return fallback;
        }
        // computeIfAbsent runs load at most once per key until the next clear. A look that has no
        // entry for this piece yields null, which falls back in the line below.
        HumanoidModel<?> model = CACHE.computeIfAbsent(look, LookModels::load).get(piece);
        return model == null ? fallback : model;
    }

    private static Map<String, HumanoidModel<?>> load(String look) {
        // For example, a look named "knight" is read from bks_invaders:looks/knight.json.
        ResourceLocation rl = new ResourceLocation("bks_invaders", "looks/" + look + ".json");
        // Any exception from reading, parsing or baking is caught below, including missing keys
        // and non-numeric values. One bad piece or cube therefore fails the whole look.
        try (Reader r = Minecraft.m_91087_().m_91098_().m_215597_(rl)) {
            return bake(JsonParser.parseReader(r).getAsJsonObject());
        } catch (Exception e) {
            // Marked as failed before returning, and the empty map returned here is still cached
            // by computeIfAbsent.
            FAILED.add(look);
            BksInvaders.LOGGER.error("[invaders] the armour look '{}' did not load from {}", look, rl, e);
            return new HashMap<>();
        }
    }

    /** The look file turned into one baked {@link HumanoidModel} per worn piece. */
    public static Map<String, HumanoidModel<?>> bake(JsonObject look) {
        Map<String, HumanoidModel<?>> out = new HashMap<>();
        // "texture" must be an array of [width, height]. That size goes to the LayerDefinition for
        // every piece of this look.
        JsonArray tex = look.getAsJsonArray("texture");
        int tw = tex.get(0).getAsInt();
        int th = tex.get(1).getAsInt();

        // Each key in "pieces" becomes a separate mesh and a separate model under that same key.
        for (Map.Entry<String, JsonElement> piece : look.getAsJsonObject("pieces").entrySet()) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();

            // The bones the pieces hang off. All are placed; a piece leaves the ones it does not use empty.
            Map<String, PartDefinition> parts = new HashMap<>();
            // HumanoidModel's constructor looks up these seven children of the root by name. The
            // offsets are the usual humanoid pivots: arms at x ±5 and y 2, legs at x ±1.9 and y
            // 12.
            parts.put("head", root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, 0f, 0f)));
            parts.put("hat", root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, 0f, 0f)));
            parts.put("body", root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, 0f, 0f)));
            parts.put("right_arm", root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5f, 2f, 0f)));
            parts.put("left_arm", root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5f, 2f, 0f)));
            parts.put("right_leg", root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9f, 12f, 0f)));
            parts.put("left_leg", root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9f, 12f, 0f)));

            // Keys in a piece are bone names from the map above. Unknown names are skipped without
            // error, and each value is an array of bone specs hung from that bone.
            for (Map.Entry<String, JsonElement> entry : piece.getValue().getAsJsonObject().entrySet()) {
                PartDefinition part = parts.get(entry.getKey());
                if (part == null) {
                    continue;
                }
                // The index restarts at 0 for each bone, which is enough to keep the child names
                // under that bone unique.
                int boneIndex = 0;
                for (JsonElement boneElement : entry.getValue().getAsJsonArray()) {
                    bone(part, boneElement.getAsJsonObject(), boneIndex++);
                }
            }

            // The texture size read above is used here for the UVs of every cube in this piece.
            ModelPart baked = LayerDefinition.m_171565_(mesh, tw, th).m_171564_();
            out.put(piece.getKey(), new HumanoidModel<>(baked));
        }
        return out;
    }

    /**
     * A spec needs "p" (offset x,y,z), "r" (rotation x,y,z, passed on unconverted), "c" (cubes),
     * "n" (name) and "k" (children, may be empty). The children are added depth first under the
     * new part.
     */
    private static void bone(PartDefinition parent, JsonObject spec, int index) {
        JsonArray offset = spec.getAsJsonArray("p");
        JsonArray rotation = spec.getAsJsonArray("r");

        CubeListBuilder cubes = CubeListBuilder.m_171558_();
        // Each cube is ten numbers: texture offset u,v; a mirror flag, where any nonzero value
        // mirrors; box origin x,y,z; size x,y,z; and inflation. For example,
        // [0,16,1,-2,0,-2,4,12,4,0.5] is a mirrored 4×12×4 box at (-2,0,-2) that is grown by 0.5.
        for (JsonElement cubeElement : spec.getAsJsonArray("c")) {
            JsonArray cube = cubeElement.getAsJsonArray();
            cubes.m_171514_(cube.get(0).getAsInt(), cube.get(1).getAsInt())
                    .m_171555_(cube.get(2).getAsInt() != 0)
                    .m_171488_(cube.get(3).getAsFloat(), cube.get(4).getAsFloat(), cube.get(5).getAsFloat(),
                            cube.get(6).getAsFloat(), cube.get(7).getAsFloat(), cube.get(8).getAsFloat(),
                            new CubeDeformation(cube.get(9).getAsFloat()));
        }

        // The index keeps repeated part names apart: two children of one bone with the same name would collide otherwise.
        PartDefinition part = parent.m_171599_(spec.get("n").getAsString() + "_" + index, cubes,
                PartPose.m_171423_(offset.get(0).getAsFloat(), offset.get(1).getAsFloat(), offset.get(2).getAsFloat(),
                        rotation.get(0).getAsFloat(), rotation.get(1).getAsFloat(), rotation.get(2).getAsFloat()));

        // Children are numbered from 0 under the new part. A missing "k" array throws, which fails
        // the whole look in load.
        int childIndex = 0;
        for (JsonElement child : spec.getAsJsonArray("k")) {
            bone(part, child.getAsJsonObject(), childIndex++);
        }
    }
}
