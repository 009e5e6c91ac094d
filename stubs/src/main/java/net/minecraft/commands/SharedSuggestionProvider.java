// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider (host interface; not the real source).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** suggest: the strings that start with what was typed (case ignored). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> options, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String o : options) if (o.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(o);
        return builder.buildFuture();
    }
}
