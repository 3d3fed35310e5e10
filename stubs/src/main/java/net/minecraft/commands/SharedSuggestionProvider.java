// Stand-in for Minecraft's `SharedSuggestionProvider` (host): only the members this mod calls.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/** Whatever can run commands and be asked for suggestions. */
public interface SharedSuggestionProvider {
    boolean m_6761_(int level); // hasPermission

    /** suggest: every candidate starting with what was typed so far (case-insensitive). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }
}
