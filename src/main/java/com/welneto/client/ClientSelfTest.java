/*
 * Runs client-side self-tests from the per-tick hook, chosen by system properties. With
 * bksinvaders.makerclient set, every tick goes to a walk-through that opens MakerScreen on a
 * sample catalogue and steps it through its states, logging and screenshotting each. Otherwise
 * bksinvaders.clienttest runs a one-time armour and gear check once the title screen is up with no
 * overlay. That check bakes a model for each look set and slot, checks textures and finishes,
 * dumps preview PNGs, then runs the gear, garment and detail checks in that order and stops the
 * client. Static fields carry all state: done guards the one-shot test, while makerStep and maker
 * track the walk-through.
 */
package com.welneto.client;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;
import com.welneto.entity.InvaderSkins;
import com.welneto.invader.Arms;
import com.welneto.invader.Looks;
import com.welneto.invader.MadeInvader;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Client self-tests, switched on by system properties. The look test walks every equipment set
 * through every slot and checks that the client has a model for it, that each attached texture
 * exists and that every finish produces its own texture. Preview PNGs are dumped for each set
 * and finish. Gear loadouts, garment atlases and armour details are checked after that, and the
 * client is stopped.
 */
public final class ClientSelfTest {

    /**
     * Set before any check runs, so a check that throws still never runs the test a second time.
     */
    private static boolean done;

    private ClientSelfTest() {}

    // Maker self-test progress in ticks; -1 until the maker screen has been opened.
    private static int makerStep = -1;
    @Nullable
    private static MakerScreen maker;

    /**
     * Opens the maker on the title screen with a sample catalogue, then steps it through its
     * self-test states twelve ticks apart, logging and screenshotting each one. Stops the client
     * once every state is drawn or when the maker closes itself.
     */
    private static void makerTick() {
        // makerStep counts ticks since the maker opened. Each block of twelve ticks is one state:
        // sub 0 sets the state and sub 8 logs and screenshots it.
        Minecraft mc = Minecraft.getInstance();
        if (makerStep < 0) {
            // Waits until the title screen is showing and no overlay covers it, so the maker opens
            // on a settled client.
            if (!(mc.screen instanceof TitleScreen) || mc.getOverlay() != null) return;
            maker = new MakerScreen(sampleCatalogue());
            mc.setScreen(maker);
            makerStep = 0;
            return;
        }
        // Example: the open tick leaves makerStep at 0, so the next tick gives step 1 and
        // selfTestState(0) is never called. Step 8 captures state 0 as opened, step 12 sets state
        // 1, and step 20 captures it.
        makerStep++;
        int state = makerStep / 12;
        int sub = makerStep % 12;
        // Any screen replacing the maker ends the run, whether the maker closed itself or
        // something else replaced it.
        if (mc.screen != maker) {
            BksInvaders.LOGGER.info("[invaders makerclient] the maker closed itself at state {}", state);
            mc.stop();
            return;
        }
        if (sub == 0) {
            // A false result means no state is left to show, which ends the walk-through.
            boolean more = maker.selfTestState(state);
            if (!more) {
                BksInvaders.LOGGER.info("[invaders makerclient] done: every state drawn");
                mc.stop();
            }
        } else if (sub == 8) {
            // A few ticks after the state was set, so it has been drawn by now.
            BksInvaders.LOGGER.info("[invaders makerclient] state {}: {}", state, maker.selfTestLine());
            // Writes maker_<state>.png through the game's screenshot path. The result callback
            // does nothing.
            Screenshot.grab(mc.gameDirectory, "maker_" + state + ".png", mc.getMainRenderTarget(), image -> {});
        }
    }

    /**
     * Builds the tag the maker screen is constructed from: attack entries, one weapon kit, a
     * weapon list, weapon arts, two made invaders and a few flags.
     */
    private static CompoundTag sampleCatalogue() {
        CompoundTag t = new CompoundTag();
        t.putString("op", "catalogue");
        net.minecraft.nbt.ListTag attacks = new net.minecraft.nbt.ListTag();
        // Kinds are handed out by index and wrap every twelve attacks, so the first three attacks
        // are all "L".
        String[] kinds = {"L", "L", "L", "LD", "J", "H", "S", "R", "A", "C", "K", "N"};
        // The sample catalogue uses the registered attack animations so its moves resolve.
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id
                : yesman.epicfight.api.animation.AnimationManager.getInstance().getAnimations(holder -> {
                    // holder.get() can throw for some entries. Those are treated as non-attacks,
                    // so one failing animation does not abort the catalogue.
                    try {
                        return holder.get() instanceof yesman.epicfight.api.animation.types.AttackAnimation;
                    } catch (RuntimeException ex) {
                        return false;
                    }
                }).keySet()) {
            ids.add(id.toString());
        }
        // Sorting fixes the order, so the index-based kinds, costs and ranges come out the same on
        // every run.
        java.util.Collections.sort(ids);
        for (int i = 0; i < ids.size(); i++) {
            CompoundTag attack = new CompoundTag();
            attack.putString("i", ids.get(i));
            attack.putString("k", kinds[i % kinds.length]);
            // c cycles over seven steps from 0.3 to 0.6 and r over five steps from 2.0 to 3.6.
            // Example, i = 9: c = 0.3 + 2 * 0.05 = 0.4 and r = 2.0 + 4 * 0.4 = 3.6.
            attack.putFloat("c", 0.3F + (i % 7) * 0.05F);
            attack.putFloat("r", 2.0F + (i % 5) * 0.4F);
            attack.putString("t", "jumpable,horizontal,fast");
            attacks.add(attack);
        }
        t.put("attacks", attacks);
        CompoundTag kits = new CompoundTag();
        net.minecraft.nbt.ListTag k = new net.minecraft.nbt.ListTag();
        // Twelve kit slots wrap around the sorted ids. With no ids each slot holds an empty
        // string, which also avoids a modulo by zero.
        for (int i = 0; i < 12; i++) k.add(net.minecraft.nbt.StringTag.valueOf(
                ids.isEmpty() ? "" : ids.get(i % ids.size())));
        kits.put("er_animations:uchigatana|TWO_HAND", k);
        t.put("kits", kits);
        net.minecraft.nbt.ListTag weapons = new net.minecraft.nbt.ListTag();
        for (String w : new String[]{"er_animations:uchigatana", "er_animations:long_sword",
                "minecraft:iron_sword", "minecraft:diamond_axe"})
            weapons.add(net.minecraft.nbt.StringTag.valueOf(w));
        t.put("weapons", weapons);
        net.minecraft.nbt.ListTag arts = new net.minecraft.nbt.ListTag();
        // Takes at most the first six ids with that prefix, in sorted order.
        for (String id : ids) if (id.startsWith("bks_weapon_arts:") && arts.size() < 6)
                arts.add(net.minecraft.nbt.StringTag.valueOf(id));
        t.put("arts", arts);
        net.minecraft.nbt.ListTag made = new net.minecraft.nbt.ListTag();
        MadeInvader m = new MadeInvader();
        m.name = "Ser Duncan the Tall";
        m.weapon = "er_animations:long_sword";
        m.tier = 8;
        m.minds = "knight,duelist";
        m.ownerName = "Sample Owner";
        if (!ids.isEmpty()) {
            m.moves.put("auto1", ids.get(0));
            // The heavy move uses the sixth id, clamped to the last id when fewer than six exist.
            m.moves.put("heavy", ids.get(Math.min(5, ids.size() - 1)));
        }
        made.add(m.save());
        // The second invader has only a name and a tier, so the catalogue includes a sparse entry.
        MadeInvader m2 = new MadeInvader();
        m2.name = "Lady Brienne";
        m2.tier = 6;
        made.add(m2.save());
        t.put("made", made);
        t.putBoolean("creative", true);
        t.putBoolean("census", true);
        t.putInt("skins", InvaderSkins.count());
        t.putInt("max", 64);
        t.putLong("stone", 0L);
        return t;
    }

    public static void tick() {
        // The maker walk-through takes precedence: while its property is set, the clienttest
        // branch never runs.
        if (Boolean.getBoolean("bksinvaders.makerclient")) {
            makerTick();
            return;
        }
        if (done || !Boolean.getBoolean("bksinvaders.clienttest")) return;
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof TitleScreen) || mc.getOverlay() != null) return;
        // Marked before the checks start; every later path in this method either stops the client
        // or throws.
        done = true;

        // baked counts models produced, fell counts slots that gave null or threw, and missing
        // counts absent textures and failed finishes. bad gathers a space-separated description of
        // each problem.
        int baked = 0;
        int fell = 0;
        int missing = 0;
        StringBuilder bad = new StringBuilder();
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET};

        for (String set : Looks.SETS) {
            for (EquipmentSlot slot : slots) {
                try {
                    // A null model and a thrown exception both count as a fall-back. Only the
                    // exception text is added to bad.
                    HumanoidModel<?> m = LookModels.modelFor(set, slot, null);
                    if (m == null) { fell++; bad.append(" ").append(set).append("/").append(slot); }
                    else baked++;
                } catch (RuntimeException e) {
                    fell++;
                    bad.append(" ").append(set).append("/").append(slot).append("=").append(e);
                }
            }
            // Check the texture files themselves, and that every finish yields a generated
            // texture instead of handing back the authored one.
            String[] tex;
            // Sculpted sets use one sheet under sculpt/, and all other sets use the two layer
            // sheets.
            if (Looks.SCULPTED.contains(set))
                tex = new String[]{"textures/models/armor/look/sculpt/" + set + ".png"};
            else tex = new String[]{
                    "textures/models/armor/look/" + set + "_layer_1.png",
                    "textures/models/armor/look/" + set + "_layer_2.png"};
            for (String t : tex) {
                if (mc.getResourceManager().getResource(net.minecraft.resources.ResourceLocation
                        .fromNamespaceAndPath("bks_invaders", t)).isEmpty()) {
                    missing++; bad.append(" missing:").append(t);
                }
                // An empty finish id asks for the authored texture, which is dumped under the
                // "authored" folder.
                dumpLook(LookFinishes.texture("bks_invaders:" + t, ""), t, "authored");
                for (com.welneto.invader.GearFinish finish : com.welneto.invader.GearFinish.values()) {
                    net.minecraft.resources.ResourceLocation styled = LookFinishes.texture(
                            "bks_invaders:" + t, finish.id);
                    dumpLook(styled, t, finish.id);
                    // A finish counts as failed when its returned location is still in the
                    // bks_invaders namespace, meaning no texture was generated for it.
                    if (styled.getNamespace().equals("bks_invaders")) {
                        missing++; bad.append(" finish failed:").append(t).append('/').append(finish.id);
                    }
                }
            }
        }
        // Each skin index from zero up to InvaderSkins.count() must resolve to an existing
        // resource.
        for (int i = 0; i < InvaderSkins.count(); i++) {
            if (mc.getResourceManager().getResource(InvaderSkins.texture(i)).isEmpty()) {
                missing++; bad.append(" missing skin ").append(i);
            }
        }
        // The expected total is four slots per set. bad already begins with a space, so it is
        // appended directly.
        BksInvaders.LOGGER.info(
                "[invaders clienttest] looks baked {} of {}, fell back {}, textures missing {}{}",
                baked, Looks.SETS.size() * 4, fell, missing, bad);
        // checkDetails and dumpLook can throw IllegalStateException. That leaves tick before
        // LookFinishes.clear and mc.stop, but done is already set.
        checkGear();
        checkGarments();
        checkDetails();
        LookFinishes.clear();
        mc.stop();
    }

    /**
     * Writes a texture's pixels only when the texture manager holds a DynamicTexture with pixels,
     * and silently skips anything else. The file goes to invaders-look-test/<finish>/<source minus
     * the look prefix>. Example: source textures/models/armor/look/sculpt/x.png with finish
     * authored goes to invaders-look-test/authored/sculpt/x.png. Every caller passes a source that
     * starts with that prefix.
     */
    private static void dumpLook(net.minecraft.resources.ResourceLocation texture, String source,
                                 String finish) {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.getTextureManager().getTexture(texture)
                instanceof net.minecraft.client.renderer.texture.DynamicTexture dynamic)
                || dynamic.getPixels() == null) return;
        try {
            java.nio.file.Path path = mc.gameDirectory.toPath()
                    .resolve("invaders-look-test").resolve(finish)
                    .resolve(source.substring("textures/models/armor/look/".length()));
            // Finish and sculpt subfolders may not exist yet.
            java.nio.file.Files.createDirectories(path.getParent());
            dynamic.getPixels().writeToFile(path);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Could not dump armour preview texture " + source, e);
        }
    }

    private static void checkDetails() {
        Minecraft mc = Minecraft.getInstance();
        int checked = 0;
        int failures = 0;
        // Copied into a new list so the helm sets can be appended. A set in both lists is checked
        // twice.
        var sets = new java.util.ArrayList<>(Looks.SETS);
        sets.addAll(Looks.HELMS);
        for (String set : sets) {
            String path = "textures/models/armor/look/" + set + "_layer_1.png";
            // Sheets that LookDetails has no details for are skipped entirely.
            if (LookDetails.setOf(path).isEmpty()) continue;
            net.minecraft.resources.ResourceLocation texture = LookFinishes.texture(
                    "bks_invaders:" + path, "");
            dumpLook(texture, path, "authored");
            if (mc.getTextureManager().getTexture(texture)
                    instanceof net.minecraft.client.renderer.texture.DynamicTexture dynamic
                    && dynamic.getPixels() != null) {
                var pixels = dynamic.getPixels();
                // Sample points given on a 128x128 sheet, scaled to the sheet's real size.
                for (int[] point : new int[][]{{96,112},{127,127},{112,96},{116,97}}) {
                    if ((pixels.getPixelRGBA(point[0] * pixels.getWidth() / 128,
                            point[1] * pixels.getHeight() / 128) >>> 24) != 255) failures++;
                }
                checked++;
            } else {
                // A sheet that did not become a DynamicTexture with pixels counts as one failure.
                failures++;
            }
            // Helm sets must also bake a head model.
            if (Looks.HELMS.contains(set) && LookModels.modelFor(
                    set, net.minecraft.world.entity.EquipmentSlot.HEAD, null) == null) failures++;
        }
        BksInvaders.LOGGER.info(
                "[invaders detailtest] sheets {}, missing belt/buckle pixels or models {}", checked, failures);
        // Unlike the gear and garment checks, any detail failure throws.
        if (failures > 0) throw new IllegalStateException("Armour details failed: " + failures);
    }

    private static void checkGarments() {
        Minecraft mc = Minecraft.getInstance();
        int checked = 0;
        int failures = 0;
        for (String set : Looks.SETS) {
            String profile = Looks.modelFile(set);
            // Only plate_ and cloth_ model profiles have a garment band; all others are skipped.
            if (!profile.startsWith("plate_") && !profile.startsWith("cloth_")) continue;
            boolean cloth = profile.startsWith("cloth_");
            java.util.List<String> sheets = new java.util.ArrayList<>();
            sheets.add(set + "_layer_2.png");
            sheets.add(set + "_layer_1.png");
            // Team variants are checked only when their resource exists, so an absent team sheet
            // is not a failure.
            for (String team : new String[]{"red", "blue"}) {
                String path = "team/" + set + "_layer_1_" + team + ".png";
                if (mc.getResourceManager().getResource(net.minecraft.resources.ResourceLocation
                        .fromNamespaceAndPath("bks_invaders", "textures/models/armor/look/" + path)).isPresent())
                    sheets.add(path);
            }
            for (String sheet : sheets) {
                net.minecraft.resources.ResourceLocation texture = LookFinishes.texture(
                        "bks_invaders:textures/models/armor/look/" + sheet, "");
                if (!(mc.getTextureManager().getTexture(texture)
                        instanceof net.minecraft.client.renderer.texture.DynamicTexture dynamic)
                        || dynamic.getPixels() == null) { failures++; continue; }
                var pixels = dynamic.getPixels();
                // Every pixel of the garment band must be at least partly opaque.
                int top = cloth ? 112 : 80;
                int left = cloth ? 0 : 96;
                int width = 24;
                for (int y = top; y < top + 16; y++)
                    for (int x = left; x < left + width; x++)
                        if ((pixels.getPixelRGBA(x, y) >>> 24) == 0) failures++;
                checked++;
            }
        }
        // Garment failures are only logged; nothing is thrown.
        BksInvaders.LOGGER.info(
                "[invaders garmenttest] atlases {}, transparent/missing pixels {}", checked, failures);
    }

    private static void checkGear() {
        // A fixed seed makes the loadout counts repeat from run to run.
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(20261002L);
        net.minecraft.world.item.ItemStack base = InvaderEntity.weaponNamed("er_animations:claymore");
        int failures = 0;
        for (int tier : new int[]{1, 7, 8, 9, 10}) {
            // A TreeMap keeps the logged item counts sorted by item path.
            java.util.Map<String, Integer> counts = new java.util.TreeMap<>();
            for (int i = 0; i < 1000; i++) {
                net.minecraft.world.item.ItemStack stack = com.welneto.invader.GearLoadouts
                        .forTier(base, tier, random);
                net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(stack.getItem());
                counts.merge(id.getPath(), 1, Integer::sum);
                // Every loadout built on the claymore must keep the greatsword class.
                if (!"greatsword".equals(Arms.classId(stack))) failures++;
                // Below tier 8, no item may belong to a legendary class.
                if (tier < 8 && com.welneto.invader.GearLoadouts.legendaryClass(id.getPath()) != null) failures++;
            }
            BksInvaders.LOGGER.info("[invaders geartest] tier {}: {}", tier, counts);
        }
        for (com.welneto.invader.GearFinish finish : com.welneto.invader.GearFinish.values())
            for (int preserved : new int[] {0x123456, 0xff151515, 0xff2020e0, 0xffd02020}) {
                int out = LookFinishes.finishPixel(preserved, finish);
                if (out != preserved) failures++;
            }
        // Gear failures are only logged; nothing is thrown.
        BksInvaders.LOGGER.info("[invaders geartest] failures {}", failures);
    }
}
