// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (library class; not the real source).
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Completions for the word that starts at `start`. */
public record Suggestions(int start, List<String> list) {
    public List<String> getList() { return list; }
}
