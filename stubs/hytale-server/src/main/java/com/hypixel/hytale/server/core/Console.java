// Stand-in for the Hytale server: the console host, which loads the plugin and acts as players, one line at a time.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Each line but wait and stop runs on the world thread; what happens is printed to the console's stream, the
 * players' chat as "[name] text" among it. A fresh console is a fresh server start: new universe and permissions.
 */
public class Console {
    private final PrintStream out;
    private final World world;
    private final PluginManager plugins = new PluginManager();
    private final Map<String, Ref<EntityStore>> players = new ConcurrentHashMap<>();

    public Console(PrintStream out) {
        this.out = out;
        PermissionsModule.start();
        this.world = Universe.start().addWorld("default");
    }

    public void load(ClassLoader pluginLoader) throws Exception { plugins.load(pluginLoader); }

    public void stop() {
        plugins.shutdown();
        world.shutdown();
    }

    /** Runs one line; false on stop. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        if (w[0].equals("stop")) return false;
        try {
            if (w[0].equals("wait")) Thread.sleep(Long.parseLong(w[1]));
            else CompletableFuture.runAsync(() -> act(line.trim(), w), world::execute).get();
        } catch (ExecutionException e) {
            out.println("error: " + e.getCause().getMessage());
        } catch (Exception e) {
            out.println("error: " + e);
        }
        for (Map.Entry<String, Ref<EntityStore>> p : players.entrySet()) {
            for (String error : player(p.getKey()).getPageManager().takeErrors()) out.println("UI error (" + p.getKey() + "): " + error);
        }
        return true;
    }

    private void act(String line, String[] w) {
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "additem" -> {
                ItemStack stack = w.length > 5
                    ? new ItemStack(w[2], Integer.parseInt(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]), null)
                    : new ItemStack(w[2], Integer.parseInt(w[3]));
                ItemStack left = player(w[1]).getInventory().add(stack);
                out.println(w[1] + " got " + w[3] + "x " + w[2] + (left != null ? " (" + left.getQuantity() + " did not fit)" : ""));
            }
            case "backpack" -> {
                player(w[1]).getInventory().setBackpackCapacity(Integer.parseInt(w[2]));
                out.println(w[1] + "'s backpack has " + w[2] + " slots");
            }
            case "inv" -> printInventory(w[1]);
            case "place" -> place(w[1], w[2], pos(w, 3));
            case "use" -> {
                Vector3i pos = pos(w, 2);
                if (fire(w[1], new UseBlockEvent.Pre(pos))) out.println("use cancelled");
                else out.println("default interaction of " + blockName(pos));
            }
            case "hit" -> {
                Vector3i pos = pos(w, 2);
                out.println(fire(w[1], new DamageBlockEvent(world.getBlockType(pos.x, pos.y, pos.z), pos)) ? "hit cancelled" : "hit not cancelled");
            }
            case "break" -> {
                Vector3i pos = pos(w, 2);
                if (fire(w[1], new BreakBlockEvent(pos))) {
                    out.println("break cancelled");
                } else {
                    out.println(w[1] + " broke " + blockName(pos) + " at " + pos.x + " " + pos.y + " " + pos.z);
                    world.removeBlock(pos.x, pos.y, pos.z);
                }
            }
            case "craft" -> {
                if (fire(w[1], new CraftRecipeEvent.Pre(new CraftingRecipe(new MaterialQuantity(w[2]))))) {
                    out.println("craft cancelled");
                } else {
                    player(w[1]).getInventory().add(new ItemStack(w[2], 1));
                    out.println(w[1] + " crafted " + w[2]);
                }
            }
            case "cmd" -> {
                AbstractPlayerCommand command = plugins.getPlugin().getCommandRegistry().getCommand(w[2].replaceFirst("^/", ""));
                if (command == null) {
                    out.println("unknown command " + w[2]);
                    return;
                }
                Ref<EntityStore> ref = ref(w[1]);
                command.run(Arrays.asList(w).subList(3, w.length), world.getEntityStore(), ref,
                    world.getEntityStore().getComponent(ref, PlayerRef.getComponentType()), world);
            }
            case "click", "rightclick" -> {
                String selector = line.split("\\s+", 3)[2];
                CustomUIEventBindingType type = w[0].equals("click") ? CustomUIEventBindingType.Activating : CustomUIEventBindingType.RightClicking;
                if (!player(w[1]).getPageManager().fire(type, selector)) out.println("no " + type + " binding on " + selector);
            }
            case "type" -> {
                String[] parts = line.split("\\s+", 4);
                PageManager pages = player(w[1]).getPageManager();
                pages.setValue(parts[2] + ".Value", parts.length > 3 ? parts[3] : "");
                if (!pages.fire(CustomUIEventBindingType.ValueChanged, parts[2])) out.println("no ValueChanged binding on " + parts[2]);
            }
            case "screen" -> {
                PageManager pages = player(w[1]).getPageManager();
                if (pages.getOpenPage() == null) {
                    out.println(w[1] + " has no page open");
                    return;
                }
                out.println(w[1] + "'s page " + pages.getOpenPage().getClass().getSimpleName() + ":");
                for (String entry : pages.describe()) out.println("  " + entry);
            }
            case "close" -> player(w[1]).getPageManager().dismiss();
            case "block" -> {
                Vector3i pos = pos(w, 1);
                out.println("block " + pos.x + " " + pos.y + " " + pos.z + ": " + blockName(pos)
                    + (world.isDeco(pos.x, pos.y, pos.z) ? " (deco)" : ""));
            }
            default -> out.println("unknown line: " + line);
        }
    }

    private void join(String name, boolean op) {
        Store<EntityStore> store = world.getEntityStore();
        Ref<EntityStore> ref = store.addEntity();
        PlayerRef playerRef = new PlayerRef(name, out);
        store.putComponent(ref, PlayerRef.getComponentType(), playerRef);
        store.putComponent(ref, Player.getComponentType(), new Player());
        if (op) PermissionsModule.get().grant(playerRef.getUuid(), "*");
        players.put(name, ref);
        out.println(name + " joined " + world.getName() + (op ? " as operator" : ""));
    }

    private void place(String name, String itemId, Vector3i pos) {
        Inventory inventory = player(name).getInventory();
        if (!inventory.holds(itemId)) {
            out.println(name + " has no " + itemId);
            return;
        }
        if (fire(name, new PlaceBlockEvent(new ItemStack(itemId, 1), pos))) {
            out.println("place cancelled");
            return;
        }
        inventory.removeOne(itemId);
        world.setBlock(pos.x, pos.y, pos.z, new BlockType(itemId));
        out.println(name + " placed " + itemId + " at " + pos.x + " " + pos.y + " " + pos.z);
    }

    private void printInventory(String name) {
        Inventory inventory = player(name).getInventory();
        out.println(name + "'s inventory:");
        printSection("hotbar", inventory.getHotbar());
        printSection("storage", inventory.getStorage());
        printSection("backpack", inventory.getBackpack());
    }

    private void printSection(String section, ItemContainer container) {
        for (short i = 0; i < container.getCapacity(); i++) {
            ItemStack s = container.getItemStack(i);
            if (s == null) continue;
            out.println("  " + section + "[" + i + "] " + s.getItemId() + " x" + s.getQuantity()
                + (s.getMaxDurability() > 0 ? " durability " + s.getDurability() + "/" + s.getMaxDurability() : ""));
        }
    }

    /** Hands the event to every registered system of its class, as the player; true when it ended cancelled. */
    private boolean fire(String name, CancellableEcsEvent event) {
        Store<EntityStore> store = world.getEntityStore();
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(store, List.of(ref(name)));
        for (EntityEventSystem<EntityStore, ?> system : plugins.getPlugin().getEntityStoreRegistry().getSystems()) {
            if (system.getEventType().isInstance(event)) handle(system, chunk, store, event);
        }
        return event.isCancelled();
    }

    private static <E> void handle(EntityEventSystem<EntityStore, E> system, ArchetypeChunk<EntityStore> chunk,
                                   Store<EntityStore> store, Object event) {
        system.handle(0, chunk, store, new CommandBuffer<>(), system.getEventType().cast(event));
    }

    private Ref<EntityStore> ref(String name) {
        Ref<EntityStore> ref = players.get(name);
        if (ref == null) throw new IllegalArgumentException(name + " has not joined");
        return ref;
    }

    private Player player(String name) { return world.getEntityStore().getComponent(ref(name), Player.getComponentType()); }

    private String blockName(Vector3i pos) {
        BlockType type = world.getBlockType(pos.x, pos.y, pos.z);
        return type == null ? "empty" : type.getId();
    }

    private static Vector3i pos(String[] w, int from) {
        return new Vector3i(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }
}
