/*
 * Times each frame from the end of one render tick to the end of the next and, after a long gap,
 * logs one warning with render time, invader and entity counts, used heap, total collection time
 * and the client ticks since the previous frame. Render tick START stores the frame start and END
 * calls sample, while client tick END counts ticks and calls ClientSelfTest.tick. All state is
 * static and changes only inside these handlers.
 */
package com.welneto.client;

import com.welneto.BksInvaders;
import com.welneto.entity.InvaderEntity;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records nanosecond intervals between completed frames and logs long gaps together with entity,
 * heap and garbage collection figures.
 */
@Mod.EventBusSubscriber(modid = "bks_invaders", value = Dist.CLIENT)
public final class FrameStalls {
/**
 * The render figure is measured from here, so it covers only the current render tick, not the
 * whole gap.
 */
private static long start;
private static long last;
private static long logged;
private static long clientTicks;
private static long lastFrameTicks;

@SubscribeEvent
public static void render(TickEvent.RenderTickEvent e) {
    if (e.phase == TickEvent.Phase.START) start = System.nanoTime(); else sample();
}

@SubscribeEvent
public static void tick(TickEvent.ClientTickEvent e) {
    if (e.phase == TickEvent.Phase.END) { clientTicks++; ClientSelfTest.tick(); }
}

private static void sample() {
    long now = System.nanoTime();
    long previous = last;
    last = now;
    // Example: clientTicks 503 against 500 at the previous frame logs client_ticks=3.
    long tickBatch = clientTicks - lastFrameTicks;
    lastFrameTicks = clientTicks;
    Minecraft mc = Minecraft.m_91087_();
    // last and lastFrameTicks are already updated, so a skipped frame still restarts the next gap;
    // the first frame only seeds last.
    if (previous == 0 || mc.f_91073_ == null || !mc.m_91302_()) return;
    long gap = now - previous;
    // Gaps count from 100 ms in game and from 250 ms while a screen is open; warnings are at least five seconds apart.
    if (gap < (mc.f_91080_ == null ? 100_000_000L : 250_000_000L) || now - logged < 5_000_000_000L) return;
    logged = now;

    int armed = 0;
    int total = 0;
    for (Entity entity : mc.f_91073_.m_104735_()) {
        total++;
        if (entity instanceof InvaderEntity) armed++;
    }
    long gcTime = 0;
    // An undefined collection time of -1 is clamped to 0, and the sum is a running total since the
    // JVM started, not a per-gap value.
    for (GarbageCollectorMXBean garbage : ManagementFactory.getGarbageCollectorMXBeans()) gcTime += Math.max(0, garbage.getCollectionTime());
    Runtime runtime = Runtime.getRuntime();
    BksInvaders.LOGGER.warn("[invaders performance] frame gap={}ms render={}ms invaders={} entities={} heap={}MiB gc_total={}ms client_ticks={} screen={}",
            gap / 1_000_000, (now - start) / 1_000_000, armed, total,
            (runtime.totalMemory() - runtime.freeMemory()) / 1048576, gcTime, tickBatch, mc.f_91080_ == null ? "game" : mc.f_91080_.getClass().getSimpleName());
}

private FrameStalls() { }
}
