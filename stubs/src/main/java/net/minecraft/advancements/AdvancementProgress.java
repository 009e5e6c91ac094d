// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress (host class; not the real source).
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which criteria of one advancement a player has got. */
public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> obtained = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) { this.advancement = advancement; }

    /** isDone: every requirement has one of its criteria obtained. */
    public boolean m_8193_() {
        if (advancement.requirements().isEmpty()) return false;
        for (List<String> any : advancement.requirements()) {
            boolean met = false;
            for (String c : any) if (obtained.contains(c)) { met = true; break; }
            if (!met) return false;
        }
        return true;
    }

    /** getRemainingCriteria */
    public Iterable<String> m_8219_() {
        List<String> left = new ArrayList<>();
        for (String c : advancement.criteria()) if (!obtained.contains(c)) left.add(c);
        return left;
    }

    /** Marks a criterion obtained; false if unknown or already obtained. */
    public boolean grant(String criterion) { return advancement.criteria().contains(criterion) && obtained.add(criterion); }
}
