// Stand-in for the Hytale server: an argument that a command may be given.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;

public class OptionalArg<T> {
    private final SingleArgumentType<T> type;

    public OptionalArg(String name, String description, SingleArgumentType<T> type) { this.type = type; }

    public T parse(String word) { return type.parse(word); }
}
