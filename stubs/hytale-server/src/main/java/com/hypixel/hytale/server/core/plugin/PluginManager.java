// Stand-in for the Hytale server: loads a plugin by its manifest.json and runs its lifecycle.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class PluginManager {
    private JavaPlugin plugin;

    /** Constructs the manifest's Main with a JavaPluginInit, then runs setup() and start(). */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResourceAsStream("manifest.json")) {
            if (in == null) throw new IllegalStateException("the plugin has no manifest.json");
            JsonObject manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Class<?> main = Class.forName(manifest.get("Main").getAsString(), true, loader);
            plugin = (JavaPlugin) main.getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        }
        plugin.setup();
        plugin.start();
        return plugin;
    }

    public JavaPlugin getPlugin() { return plugin; }

    public void shutdown() {
        if (plugin != null) plugin.shutdown();
    }
}
