// Stand-in for the Hytale server: the words typed for a command's arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;

import java.util.Map;

public class CommandContext {
    private final Map<OptionalArg<?>, String> words;

    public CommandContext(Map<OptionalArg<?>, String> words) { this.words = words; }

    /** The argument parsed from its word, or null when none was typed. */
    public <T> T get(OptionalArg<T> arg) {
        String word = words.get(arg);
        return word == null ? null : arg.parse(word);
    }
}
