// Stand-in for the Hytale server: a command that a player runs, with sub-commands and optional arguments.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final Map<String, AbstractPlayerCommand> subCommands = new LinkedHashMap<>();
    private final List<OptionalArg<?>> optionalArgs = new ArrayList<>();

    protected AbstractPlayerCommand(String name, String description) { this.name = name; }

    public String getName() { return name; }

    /** The stand-in checks no command permissions, so every command is open to every player. */
    protected void requireNoPermission() {}

    protected void addSubCommand(AbstractPlayerCommand command) { subCommands.put(command.getName(), command); }

    protected <T> OptionalArg<T> withOptionalArg(String argName, String description, SingleArgumentType<T> type) {
        OptionalArg<T> arg = new OptionalArg<>(argName, description, type);
        optionalArgs.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** A first word naming a sub-command hands the rest to it; other words fill the optional arguments in order. */
    public void run(List<String> words, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
        AbstractPlayerCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0).toLowerCase());
        if (sub != null) {
            sub.run(words.subList(1, words.size()), store, ref, playerRef, world);
            return;
        }
        Map<OptionalArg<?>, String> given = new HashMap<>();
        for (int i = 0; i < words.size() && i < optionalArgs.size(); i++) given.put(optionalArgs.get(i), words.get(i));
        execute(new CommandContext(given), store, ref, playerRef, world);
    }
}
