// Stand-in for the Hytale server: the argument types commands declare.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final SingleArgumentType<String> STRING = new SingleArgumentType<>(word -> word);

    private ArgTypes() {}
}
