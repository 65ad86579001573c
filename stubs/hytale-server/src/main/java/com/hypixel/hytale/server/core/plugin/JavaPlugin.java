// Stand-in for the Hytale server: a plugin's base class, with its registries and its lifecycle.
package com.hypixel.hytale.server.core.plugin;

public abstract class JavaPlugin {
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    public JavaPlugin(JavaPluginInit init) {}

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }
}
