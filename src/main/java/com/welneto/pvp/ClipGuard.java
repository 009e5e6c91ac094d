/*
 * Keeps a set of animation ids that threw while an invader played them, loaded lazily from
 * bad_clips.txt and appended to on each new failure. bad() and all() read the set. fail() adds to
 * it unless the id's namespace is in TRUSTED, in which case it only logs once per id. Each new
 * entry triggers Kit.clear().
 */
package com.welneto.pvp;

import com.welneto.BksInvaders;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Remembers animation clips that threw while an invader played them, so they are not requested again.
 *
 * <p>Muted clips are appended to bad_clips.txt and read back on first use.  Clips from trusted
 * namespaces are never muted; a failure there is only logged once.
 */
public final class ClipGuard {

    /**
     * A relative path, resolved against the process working directory.
     */
    private static final Path FILE = Paths.get("bks_invaders", "bad_clips.txt");
    private static final Set<String> BAD = ConcurrentHashMap.newKeySet();
    private static final Set<String> TRUSTED = Set.of("epicfight", "er_animations", "bks_weapon_arts", "bks_invaders", "bks_spellcraft");
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * volatile lets load() skip the lock once any thread has read the file.
     */
    private static volatile boolean loaded;

    private ClipGuard() {}

    public static boolean bad(@Nullable String id) {
        if (id == null) return false;
        load();
        return BAD.contains(id);
    }

    /** A snapshot of every muted clip id. */
    public static Set<String> all() { load(); return Set.copyOf(BAD); }

    public static void fail(LivingEntityPatch<?> patch, @Nullable AssetAccessor<?> clip, Throwable error) {
        String id = clip == null ? "?" : String.valueOf(clip.registryName());
        // The namespace is the text before the first colon; an id with no colon gets an empty one.
        // A null clip becomes ?, which is never trusted.
        String namespace = id.indexOf(':') > 0 ? id.substring(0, id.indexOf(':')) : "";
        if (TRUSTED.contains(namespace)) {
            if (WARNED.add(id))
                BksInvaders.LOGGER.warn("[invaders] something threw while the invader {} played {} ({}); not the clip's fault, it stays", ((LivingEntity) patch.getOriginal()).m_7755_().getString(), id, error.toString());
            return;
        }
        load();
        // A repeat failure returns here; only the first is logged, written and followed by
        // Kit.clear().
        if (!BAD.add(id)) return;
        BksInvaders.LOGGER.warn("[invaders] clip {} threw on the invader {} ({}); invaders will not play it again (bks_invaders/bad_clips.txt)", id, ((LivingEntity) patch.getOriginal()).m_7755_().getString(), error.toString());
        try {
            Files.createDirectories(FILE.getParent());
            // One id per line, matching load(), which trims each line and skips blank ones.
            Files.writeString(FILE, id + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException io) {
            BksInvaders.LOGGER.warn("[invaders] could not write {}: {}", FILE, io.toString());
        }
        Kit.clear();
    }

    private static void load() {
        if (loaded) return;
        synchronized (ClipGuard.class) {
            // Checked again inside the lock, so threads racing on the first call read the file
            // once.
            if (loaded) return;
            try {
                if (Files.exists(FILE)) {
                    for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) if (!line.isBlank()) BAD.add(line.trim());
                }
            } catch (IOException ignored) {
            }
            loaded = true;
        }
    }
}
