// Stand-in for the Hytale server: the type of a command argument, parsed from the word typed for it.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public class SingleArgumentType<T> {
    private final Function<String, T> parser;

    public SingleArgumentType(Function<String, T> parser) { this.parser = parser; }

    public T parse(String word) { return parser.apply(word); }
}
