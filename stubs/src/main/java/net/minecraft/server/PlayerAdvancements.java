// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements (host class; not the real source).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** One player's advancement progress; finishing an advancement is announced in chat. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /** award: grants one criterion; true if it was newly granted. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress p = m_135996_(advancement);
        boolean wasDone = p.m_8193_();
        if (!p.grant(criterion)) return false;
        if (!wasDone && p.m_8193_() && advancement.announce()) {
            player.m_213846_(Component.m_237113_(player.m_7755_().getString() + " has made the advancement [" + advancement.title().getString() + "]"));
        }
        return true;
    }
}
