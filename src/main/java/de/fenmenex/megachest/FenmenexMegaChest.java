package de.fenmenex.megachest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.blocktype.component.BlockPhysics;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.joml.Vector3i;

/**
 * Fenmenex Mega Chest -- a virtual storage block with a multi-page UI.
 *
 *   - Virtual storage, items live only in JSON files (one per chest).
 *   - Configurable slot count per page (default 108) and page count (default 10).
 *     Total capacity = slotsPerPage * pages.
 *   - Pagination UI: [<Prev] Page N/M [Next>] plus a search field.
 *   - Left-click a slot = take up to 100. Right-click a slot = take up to 4500.
 *     Insert via the separate deposit page opened by the "Deposit All" button.
 *   - Owner-only access when configured. OPs always have access.
 *   - Crafting can be disabled via config; the craft Pre-event is then cancelled.
 *   - Network chests share one storage pool per owner across all placed blocks.
 */
public class FenmenexMegaChest extends JavaPlugin {

    /**
     * These ids are compared against both the item in hand and the placed block type, so the item
     * and the block share one id.
     */
    public static final String BLOCK_ID = "FenmenexMegaChest_Block";
    public static final String BLOCK_NETWORK_ID = "FenmenexMegaChestNetwork_Block";

    // Hard-coded take quantities for left-click and right-click on a slot.
    private static final int LEFT_CLICK_TAKE = 100;
    private static final int RIGHT_CLICK_TAKE = 4500;

    private static FenmenexMegaChest instance;

    /* ---------- Config ---------- */

    private static class MegaChestConfig {
        int slotsPerPage = 108;          // grid slots per page
        int pages = 10;                  // total pages (108 * 10 = 1080 stack capacity)
        int maxStackPerSlot = 999999;    // virtual chest stacking limit per slot -- 1M default,
                                         // overridable to e.g. 2147483647 (Integer.MAX_VALUE) or any other value.
                                         // Java `int` max is 2,147,483,647. Quantities are displayed as
                                         // compact numbers (12K, 3.5M, 1.2B).
        boolean craftingEnabled = true;  // true = chest is craftable, false = only via admin give
        boolean ownerOnly = true;

        /**
         * These strings are serialised by Gson like the other fields, so they appear in
         * config.json as inline notes. Values read back from the file are never used.
         */
        @SuppressWarnings("unused") String _comment_slotsPerPage =
            "Number of slots per UI page (default 108).";
        @SuppressWarnings("unused") String _comment_pages =
            "Total number of pages (default 10). Total capacity = slotsPerPage * pages.";
        @SuppressWarnings("unused") String _comment_maxStackPerSlot =
            "How many items fit into a single chest slot (default 999999 = 1 million). " +
            "Java int max (~2.1 billion) is the absolute ceiling. The Mega Chest is a virtual storage; " +
            "large stacks are split correctly when items return to the player. Quantity display uses " +
            "compact form (12K, 3.5M) for big numbers.";
        @SuppressWarnings("unused") String _comment_takeQty =
            "Take quantity is hard-coded: left-click = 100 items (one stack), right-click = 4500 items " +
            "(= 45 inventory slots * 100 max stack, fills an empty player inventory).";
        @SuppressWarnings("unused") String _comment_craftingEnabled =
            "If true: chest is craftable at the Alchemybench from " +
            "2x Ingredient_Bar_Gold + 1x Rock_Gem_Ruby + 2x Ingredient_Life_Essence_Concentrated. " +
            "If false: only obtainable via /megachest give.";
        @SuppressWarnings("unused") String _comment_ownerOnly =
            "If true: only the placing player can open / break the chest. OPs always have access.";

        /**
         * Each factor is clamped to at least 1. Worked example: 108 * 10 = 1080 slots. A pages
         * value of 0 would still yield 108.
         */
        int totalSlots() { return Math.max(1, slotsPerPage) * Math.max(1, pages); }
    }

    /* ---------- Data classes ---------- */

    public static class SerializedItem {
        String itemId;
        int quantity;
        double durability;
        double maxDurability;
        String metadataJson;
        /**
         * transient keeps the cached key out of the JSON files. It holds the lower-cased itemId,
         * or "" when itemId is null.
         */
        transient String sortKey;
        String sortKey() { if (sortKey == null) sortKey = itemId != null ? itemId.toLowerCase() : ""; return sortKey; }
    }

    /** One placement of a network chest: world name plus block coordinates. */
    public static class ChestPosition {
        String worldName;
        int x;
        int y;
        int z;
    }

    public static class ChestData {
        /** Kind discriminator: chests directory stores CHEST kind, network directory stores NETWORK. */
        public enum Kind { CHEST, NETWORK }

        /**
         * Files written without a kind field read back as CHEST through tryParseChest.
         */
        Kind kind = Kind.CHEST;
        String id;
        String ownerUuid;
        String ownerName;
        /** Single-chest mode: which world this chest lives in. Network mode leaves this null. */
        String worldName;
        int x, y, z;
        /** Network mode: list of (world, x, y, z) entries. Single-chest mode leaves this null. */
        List<ChestPosition> positions;
        long placedTime;
        /**
         * Keys are slot indices from 0 to totalSlots()-1. Gaps are allowed, and a missing key is
         * an empty slot.
         */
        Map<Integer, SerializedItem> items = new HashMap<>();
    }

    /* ---------- Fields ---------- */

    private final Gson gson =
            new GsonBuilder().setPrettyPrinting().create();
    private MegaChestConfig config;

    final ConcurrentHashMap<String, ChestData> chests =
            new ConcurrentHashMap<>();
    /**
     * Maps posKey strings to chest ids. A network pool has one entry per placed block, all
     * pointing at the same id.
     */
    private final ConcurrentHashMap<String, String> posToChest =
            new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID string. The lists inside are locked whenever entries are removed.
     */
    private final ConcurrentHashMap<String, List<PendingPlace>> pendingPlaces =
            new ConcurrentHashMap<>();

    private static final String DATA_DIR = "plugins/FenmenexMegaChest/chests";
    private static final String NETWORK_DIR = "plugins/FenmenexMegaChest/network";
    private static final String CONFIG_FILE = "plugins/FenmenexMegaChest/config.json";

    /** Network chests are stored under {@code net_<ownerUuid>} so the filename is filesystem-safe.
     *  Legacy ids with the {@code net:} prefix are migrated on load. */
    private static final String NETWORK_ID_PREFIX = "net_";
    private static final String LEGACY_NETWORK_ID_PREFIX = "net:";

    // Container-source identifiers used by deposit slot click. The values match what the UI emits
    // in the event payload.
    static final String CT_STORAGE   = "storage";
    static final String CT_BACKPACK  = "backpack";

    /** A placement seen in the place event, confirmed shortly after once the block exists. */
    private static class PendingPlace {
        String playerUuid;
        String playerName;
        long timestamp;
        int x;
        int y;
        int z;
        String worldName;
    }

    /* ---------- Init ---------- */

    public FenmenexMegaChest(@Nonnull JavaPluginInit init) {
        super(init);
        // The static instance points at the most recently constructed plugin.
        instance = this;
    }

    public static FenmenexMegaChest getInstance() { return instance; }

    @Override
    protected void setup() {
        loadConfig();
        loadChests();
        getEntityStoreRegistry().registerSystem(new MegaChestPlaceBlockSystem());
        getEntityStoreRegistry().registerSystem(new MegaChestUseBlockSystem());
        getEntityStoreRegistry().registerSystem(new MegaChestBreakBlockSystem());
        getEntityStoreRegistry().registerSystem(new MegaChestDamageBlockSystem());
        getEntityStoreRegistry().registerSystem(new MegaChestCraftRecipeSystem());
        getEntityStoreRegistry().registerSystem(new MegaChestNetworkPlaceBlockSystem());
    }

    @Override
    protected void start() {
        // A failed command registration is ignored, and the chest systems keep working without the
        // command.
        try { this.getCommandRegistry().registerCommand(new MegaChestCommand()); }
        catch (Exception ignored) {}
        // Reapply the "deco" mark to all known chest positions. Marking needs the
        // chunk to be loaded, so run one delayed pass after start plus a periodic
        // pass every 60s to pick up chunks that load later.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(this::reapplyDecoMarks,
                5, TimeUnit.SECONDS);
        HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::reapplyDecoMarks, 60, 60, TimeUnit.SECONDS);
        // Stale pending placements are swept every 30 s.
        HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::cleanupPendingPlaces, 30, 30, TimeUnit.SECONDS);
    }

    @Override
    protected void shutdown() {
        // Every chest is written once more on shutdown, whether or not it changed.
        saveAllChests();
    }

    /* ---------- Config I/O ---------- */

    private void loadConfig() {
        File f = new File(CONFIG_FILE);
        if (!f.exists()) { config = new MegaChestConfig(); saveConfig(); return; }
        try (FileReader r = new FileReader(f)) {
            MegaChestConfig cfg = gson.fromJson(r, MegaChestConfig.class);
            config = cfg != null ? cfg : new MegaChestConfig();
            // Zero or negative values fall back to defaults. saveConfig then writes the normalised
            // values back to the file.
            if (config.slotsPerPage <= 0) config.slotsPerPage = 108;
            if (config.pages <= 0) config.pages = 10;
            if (config.maxStackPerSlot <= 0) config.maxStackPerSlot = 999999;
        } catch (Exception e) {
            // When the file cannot be parsed, defaults are used, and the saveConfig call below
            // overwrites the file with them.
            config = new MegaChestConfig();
        }
        saveConfig();
    }

    private void saveConfig() {
        try {
            File f = new File(CONFIG_FILE);
            f.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(f)) { gson.toJson(config, w); }
        } catch (Exception ignored) {}
    }

    void reloadConfig() { loadConfig(); }

    private void loadChests() {
        File dir = new File(DATA_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            // The ".json" filter leaves out "<id>.json.tmp" files. Temp files are therefore only
            // ever read through the recovery path, never loaded as chests of their own.
            File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
            if (files != null) {
                for (File f : files) {
                    ChestData d = readChestFileWithRecovery(f, dir, ChestData.Kind.CHEST);
                    // Single chests without a world name are skipped. They never enter chests or
                    // posToChest, so their file stays on disk but cannot be opened or broken.
                    if (d == null || d.worldName == null) continue;
                    chests.put(d.id, d);
                    posToChest.put(posKey(d.worldName, d.x, d.y, d.z), d.id);
                }
            }
        }

        // Network directory mirrors the chests directory; same recovery flow,
        // different kind.
        File netDir = new File(NETWORK_DIR);
        if (!netDir.exists()) {
            netDir.mkdirs();
        } else {
            File[] files = netDir.listFiles((d, n) -> n.endsWith(".json"));
            if (files != null) {
                for (File f : files) {
                    ChestData d = readChestFileWithRecovery(f, netDir, ChestData.Kind.NETWORK);
                    if (d == null) continue;
                    if (d.positions == null) d.positions = new ArrayList<>();
                    // Rename legacy "net:<owner>" ids to "net_<owner>". The rename is
                    // best-effort: a failed rename leaves the chest in-memory but the
                    // legacy file still on disk.
                    if (d.id != null && d.id.startsWith(LEGACY_NETWORK_ID_PREFIX)) {
                        // The legacy prefix is swapped for the filename-safe one, e.g. "net:abc"
                        // becomes "net_abc". REPLACE_EXISTING means an existing "net_abc.json" is
                        // overwritten by the migrated file.
                        String migrated = NETWORK_ID_PREFIX + d.id.substring(LEGACY_NETWORK_ID_PREFIX.length());
                        d.id = migrated;
                        File newFile = new File(netDir, d.id + ".json");
                        try {
                            Files.move(f.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ignored) { }
                    }
                    // The migrated id is registered even when the move failed. The next save then
                    // writes the new file name, while the legacy file is still found and migrated
                    // on a later boot.
                    chests.put(d.id, d);
                    // Register known positions in posToChest so click-routing
                    // works on the very first interaction after boot.
                    for (ChestPosition pos : d.positions) {
                        if (pos == null || pos.worldName == null) continue;
                        posToChest.put(posKey(pos.worldName, pos.x, pos.y, pos.z), d.id);
                    }
                }
            }
        }
    }

    /**
     * Reads a chest file with crash-recovery for orphaned atomic-rename temp files.
     * If the primary file fails to parse but a {@code <file>.tmp}
     * neighbour exists, the temp file is treated as the authoritative version,
     * promoted to a fresh primary (best-effort) and read instead. This covers
     * the case where the server died between writing the temp file and
     * executing the atomic rename.
     */
    private ChestData readChestFileWithRecovery(File primaryFile, File dir, ChestData.Kind kind) {
        // A parseable primary file always wins, even when a .tmp sits beside it. The temp file is
        // only consulted when the primary is missing, empty or corrupt.
        ChestData primaryData = tryParseChest(primaryFile, kind);
        if (primaryData != null) return primaryData;

        File tmpFile = new File(dir, primaryFile.getName() + ".tmp");
        if (!tmpFile.exists()) return null;

        ChestData tmpData = tryParseChest(tmpFile, kind);
        if (tmpData == null) return null;

        try {
            // Promoting the temp file means the next boot reads a normal primary. If the move
            // fails, the temp data is still returned and the next saveChest for this id rewrites
            // both files.
            Files.move(tmpFile.toPath(), primaryFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // Best-effort promotion -- even if it fails, we still have the data.
        }
        return tmpData;
    }

    /** Reads + parses one chest file, returns null on any I/O or schema problem. */
    private ChestData tryParseChest(File f, ChestData.Kind expectedKind) {
        // Read as UTF-8, the encoding saveChest writes, not the platform's default charset.
        try (FileReader r = new FileReader(f, StandardCharsets.UTF_8)) {
            ChestData d = gson.fromJson(r, ChestData.class);
            if (d == null || d.id == null) return null;
            if (expectedKind == ChestData.Kind.NETWORK) {
                // Anything read from the network directory is forced to NETWORK, whatever its file
                // says. A pool saved there always reloads as a pool with a positions list.
                d.kind = ChestData.Kind.NETWORK;
            } else if (d.kind == null) {
                // Data without a kind field defaults to CHEST.
                d.kind = ChestData.Kind.CHEST;
            }
            if (d.items == null) d.items = new HashMap<>();
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Persist a chest's current state to disk.
     *
     * Atomic three-step:
     *  1. Serialise to JSON in memory while holding the chest's monitor.
     *  2. Write to {@code <file>.tmp} and {@code sync} so the bytes hit the disk
     *     before we proceed.
     *  3. Atomically rename {@code <file>.tmp} -> {@code <file>}.
     *
     * If the server dies between (2) and (3) the live file stays untouched and
     * the orphaned {@code .tmp} will be promoted on the next boot
     * (see {@link #readChestFileWithRecovery}).
     */
    private void saveChest(ChestData d) {
        String json;
        // Only the JSON snapshot is taken under the chest's monitor. Disk I/O happens outside it,
        // so a slow write never holds the lock that guards the serialised view of the items map.
        synchronized (d) {
            try { json = gson.toJson(d); }
            catch (Exception e) { return; }
        }
        File dir = new File(d.kind == ChestData.Kind.NETWORK ? NETWORK_DIR : DATA_DIR);
        dir.mkdirs();
        Path target = new File(dir, d.id + ".json").toPath();
        Path tmp = new File(dir, d.id + ".json.tmp").toPath();
        try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            // The temp file is flushed to the device before the rename. A rename that lands after
            // a crash then points at complete bytes, not an empty or partly written file.
            out.getFD().sync();
        } catch (IOException e) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            return;
        }
        try {
            // The atomic rename is tried first so a reader never sees a half-written file. If the
            // filesystem cannot rename atomically, a plain replacing move follows. If that fails
            // too, the temp file is deleted and the previous .json stays as the last good version.
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
            catch (IOException e2) {
                try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            }
        }
    }

    private void deleteChestFile(ChestData d) {
        try {
            File dir = new File(d.kind == ChestData.Kind.NETWORK ? NETWORK_DIR : DATA_DIR);
            File f = new File(dir, d.id + ".json");
            // Only the .json file is deleted. A leftover .json.tmp for the same id is not removed
            // here.
            if (f.exists()) f.delete();
        } catch (Exception ignored) {}
    }

    private void saveAllChests() {
        for (ChestData d : chests.values()) saveChest(d);
    }

    /* ---------- Helpers ---------- */

    private static String posKey(String world, int x, int y, int z) {
        // Worked example: world "w" at (10, 64, -3) gives "w|10,64,-3". The world name is part of
        // the key, so identical coordinates in two worlds never collide.
        return world + "|" + x + "," + y + "," + z;
    }

    /** Resolves a world by name. Returns null if the world is not found or the lookup fails. */
    private World findWorld(String worldName) {
        try { return Universe.get().getWorld(worldName); }
        catch (Exception e) { return null; }
    }

    private static boolean isOp(PlayerRef ref) {
        // Holding the "*" permission counts as operator. Any exception during the check counts as
        // not an operator.
        try { return ref.hasPermission("*"); }
        catch (Exception e) { return false; }
    }

    /** True when the player referenced by `uuid` has the "*" permission. Used to
     *  restrict the admin commands to operators. */
    private static boolean isOpUuid(UUID uuid) {
        if (uuid == null) return false;
        // A null UUID or a failing permission lookup is treated as not an operator.
        try { return PermissionsModule.get().hasPermission(uuid, "*"); }
        catch (Exception e) { return false; }
    }

    /**
     * Mark a block as "deco" via the block physics system, the same
     * call we issue in {@link #tryConfirmPlace}. Silently fails if
     * the chunk is currently unloaded -- {@link #reapplyDecoMarks} covers that
     * via a periodic pass.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static boolean markBlockAsDeco(World world, int bx, int by, int bz) {
        // Any failure returns false instead of throwing. That includes an unloaded chunk, a
        // missing section or a reflective lookup error, and the periodic pass will retry.
        try {
            WorldChunk chunk = WorldLookup.getChunkIfLoaded(
                world,
                ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(bx), ChunkUtil.chunkCoordinate(bz))
            );
            if (chunk == null) return false;
            // The chunk reference and the ChunkColumn component are resolved reflectively.
            Ref chunkRef = (Ref) chunk.getClass().getMethod("getReference").invoke(chunk);
            Store chunkStore = chunkRef.getStore();
            Class<?> chunkColumnCls = Class.forName(
                "com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn");
            ComponentType colType =
                (ComponentType) chunkColumnCls.getMethod("getComponentType").invoke(null);
            Component chunkColumn = chunkStore.getComponent(chunkRef, colType);
            if (chunkColumn == null) return false;
            // The section is picked from the block's y through the same chunkCoordinate conversion
            // used for x and z.
            int sy = ChunkUtil.chunkCoordinate(by);
            Ref sectionRef = (Ref)
                chunkColumnCls.getMethod("getSection", int.class).invoke(chunkColumn, sy);
            if (sectionRef == null) return false;
            BlockPhysics.markDeco(chunkStore, sectionRef, bx, by, bz);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Re-applies the deco mark to every known chest position whose chunk is
     *  currently loaded. Runs shortly after plugin start + every 60 s. */
    private void reapplyDecoMarks() {
        try {
            for (ChestData d : chests.values()) {
                if (d.kind == ChestData.Kind.NETWORK) {
                    if (d.positions == null) continue;
                    for (ChestPosition pos : d.positions) {
                        if (pos == null || pos.worldName == null) continue;
                        World world = findWorld(pos.worldName);
                        if (world == null) continue;
                        final int x = pos.x, y = pos.y, z = pos.z;
                        try {
                            // Marking is queued onto the world's executor, not run on the
                            // scheduler thread that calls this method.
                            world.execute(() -> markBlockAsDeco(world, x, y, z));
                        } catch (Exception ignored) {}
                    }
                    // Network pools have no single world or coordinates. Their blocks are covered
                    // only by the positions loop above.
                    continue;
                }
                World world = findWorld(d.worldName);
                if (world == null) continue;
                final int x = d.x, y = d.y, z = d.z;
                try {
                    world.execute(() -> markBlockAsDeco(world, x, y, z));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /** Drops `PendingPlace` entries older than 10 s so a placement that got
     *  cancelled mid-flight does not leak. Runs on a fixed 30 s schedule. */
    private void cleanupPendingPlaces() {
        try {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, List<PendingPlace>> e : pendingPlaces.entrySet()) {
                List<PendingPlace> list = e.getValue();
                if (list == null) continue;
                synchronized (list) {
                    // Entries older than 10000 ms are dropped. With the 30 s schedule, an
                    // unconfirmed placement lingers for at most about 40 s.
                    list.removeIf(p -> now - p.timestamp > 10000);
                }
            }
        } catch (Exception ignored) {}
    }

    private SerializedItem serialize(ItemStack s) {
        SerializedItem si = new SerializedItem();
        si.itemId = s.getItemId();
        si.quantity = s.getQuantity();
        try { si.durability = s.getDurability(); }
        catch (Exception e) { si.durability = 0.0; }
        try { si.maxDurability = s.getMaxDurability(); }
        catch (Exception e) { si.maxDurability = 0.0; }
        try { BsonDocument meta = s.getMetadata();
              // An empty metadata document is stored as null. Items with no metadata and items
              // with empty metadata therefore compare equal in canStackWith and stack together.
              si.metadataJson = (meta != null && !meta.isEmpty()) ? meta.toJson() : null; }
        catch (Exception e) { si.metadataJson = null; }
        return si;
    }

    private ItemStack deserialize(SerializedItem si) {
        if (si == null || si.itemId == null) return null;
        try {
            BsonDocument meta = null;
            if (si.metadataJson != null && !si.metadataJson.isEmpty()) {
                // Metadata that fails to parse is dropped, and the item is rebuilt without it
                // rather than being lost.
                try { meta = BsonDocument.parse(si.metadataJson); }
                catch (Exception ignored) { meta = null; }
            }
            // The durability constructor is used only when maxDurability is above zero. Otherwise
            // the stored durability value is not passed on.
            if (si.maxDurability > 0) return new ItemStack(si.itemId, si.quantity, si.durability, si.maxDurability, meta);
            return new ItemStack(si.itemId, si.quantity, meta);
        } catch (Exception e) {
            // If the full constructor throws, the item is rebuilt from id and quantity alone. A
            // null return means the slot cannot be turned back into an item at all.
            try { return new ItemStack(si.itemId, si.quantity); }
            catch (Exception e2) { return null; }
        }
    }

    /** Two stored items stack together when every preserved field matches. If we allowed
     *  items with different durability to fold into one combined stack we would lose
     *  per-piece state (a piece at 50% durability would be merged into a piece at 90%).
     *  Same for metadataJson -- items with different metadata are not interchangeable. */
    private static boolean canStackWith(SerializedItem a, SerializedItem b) {
        if (a == null || b == null) return false;
        if (!eq(a.itemId, b.itemId)) return false;
        // Durability is compared with exact double equality. Two pieces worn by different amounts
        // always land in separate slots.
        if (a.durability != b.durability) return false;
        if (a.maxDurability != b.maxDurability) return false;
        return eq(a.metadataJson, b.metadataJson);
    }

    private static boolean eq(Object a, Object b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    /** Configured per-slot stacking limit. Always at least 1 (a zero/negative would
     *  block storage entirely). Falls back to 999999 if config is unloaded. */
    private int chestSlotCap() {
        // A zero or negative cap would make room negative in addStack and block all storage. That
        // is why the value is clamped to at least 1.
        return config != null ? Math.max(1, config.maxStackPerSlot) : 999999;
    }

    /* ---------- Display helpers ---------- */

    /** Trivializes engine item IDs into short names for search matching:
     *
     *    Plant_Crop_Cactus_Item -> "cactus"
     *    Rock_Gem_Ruby          -> "ruby"
     *    Ingredient_Migrainoleaf -> "migrainoleaf"
     *
     *  For IDs without a known prefix/suffix we fall back to the lowercase ID
     *  with underscores replaced by spaces. */
    static String trivialize(String id) {
        if (id == null || id.isEmpty()) return "";
        String s = id;
        // Strip the first matching category prefix.
        for (String pre : new String[] {
                "Plant_Crop_", "Plant_", "Rock_Gem_", "Rock_",
                "Gem_",        "Ingredient_", "Tool_", "Weapon_",
                "Armor_",      "Bar_", "Furniture_", "Block_",
                "Crop_",       "Mineral_", "Item_"}) {
            // Only the first matching prefix is stripped, so longer prefixes must come before
            // their shorter forms. Worked example: Plant_Crop_Cactus_Item loses "Plant_Crop_", not
            // just "Plant_".
            if (s.startsWith(pre)) { s = s.substring(pre.length()); break; }
        }
        // Strip trailing category suffix.
        for (String suf : new String[] {
                "_Item", "_Block"}) {
            // At most one suffix is stripped. "Cactus_Item" becomes "Cactus", which is lower-cased
            // to "cactus".
            if (s.endsWith(suf)) { s = s.substring(0, s.length() - suf.length()); break; }
        }
        // Replace internal underscores with spaces and lowercase.
        return s.replace('_', ' ').toLowerCase();
    }

    /** Formats a large item quantity as a compact short string:
     *    up to 9999                 -> "9512"
     *    less than 1 million        -> "12K"
     *    less than 1 billion        -> "3.5M"
     *    otherwise                  -> "1.2B"
     *  Negative values are shown as 0. */
    static String formatQty(int q) {
        if (q < 0) q = 0;
        if (q <= 9999) return String.valueOf(q);
        // Thousands are truncated, not rounded. Worked example: 12999 gives "12K" and 999999 gives
        // "999K".
        if (q < 1_000_000) return (q / 1_000) + "K";
        if (q < 1_000_000_000) {
            double m = (double) q / 1_000_000;
            // Below 10 one decimal is kept, above that the value is truncated. Worked example:
            // 3500000 gives "3.5M" and 25000000 gives "25M". String.format follows the JVM default
            // locale's decimal separator.
            return m < 10 ? String.format("%.1fM", m) : (q / 1_000_000) + "M";
        }
        double b = (double) q / 1_000_000_000;
        // Worked example: Integer.MAX_VALUE, 2147483647, gives "2.1B".
        return b < 10 ? String.format("%.1fB", b) : (q / 1_000_000_000) + "B";
    }

    /* ---------- Chest mutations ---------- */

    private ChestData createChest(String ownerUuid, String ownerName, String world, int x, int y, int z) {
        ChestData d = new ChestData();
        d.id = UUID.randomUUID().toString();
        d.ownerUuid = ownerUuid;
        d.ownerName = ownerName;
        d.worldName = world;
        d.x = x; d.y = y; d.z = z;
        d.placedTime = System.currentTimeMillis();
        chests.put(d.id, d);
        posToChest.put(posKey(world, x, y, z), d.id);
        // The new chest is written to disk at once, so a crash right after placement still keeps
        // the record.
        saveChest(d);
        return d;
    }

    private void removeChest(ChestData chest) {
        chests.remove(chest.id);
        posToChest.remove(posKey(chest.worldName, chest.x, chest.y, chest.z));
        deleteChestFile(chest);
    }

    /* ---------- Network chest mutations ---------- */

    /** One network chest per player; id = {@code net_<ownerUuid>} for fs-safe filenames. */
    private static String networkChestId(String ownerUuid) {
        return NETWORK_ID_PREFIX + ownerUuid;
    }

    /** Get the existing network chest for this player or create one. */
    private ChestData getOrCreateNetworkPool(String ownerUuid, String ownerName) {
        String id = networkChestId(ownerUuid);
        // The new pool only exists in memory until the caller saves it.
        return chests.computeIfAbsent(id, k -> {
            ChestData d = new ChestData();
            d.kind = ChestData.Kind.NETWORK;
            d.id = id;
            d.ownerUuid = ownerUuid;
            d.ownerName = ownerName;
            d.placedTime = System.currentTimeMillis();
            d.positions = new ArrayList<>();
            // No file write here -- the caller saves the chest.
            return d;
        });
    }

    /** Adds a (world, x, y, z) entry to the ChestData.positions list and updates posToChest.
     *  If the position is already registered the call is a no-op. */
    private void addNetworkPosition(ChestData d, String worldName, int x, int y, int z) {
        if (d.positions == null) d.positions = new ArrayList<>();
        // Linear-search dedup; early-exit if the position is already present.
        for (ChestPosition p : d.positions) {
            // An existing world/coordinate entry returns early, so placing at a known position
            // neither duplicates the list nor rewrites posToChest.
            if (p.x == x && p.y == y && p.z == z && eq(p.worldName, worldName)) return;
        }
        ChestPosition p = new ChestPosition();
        p.worldName = worldName;
        p.x = x;
        p.y = y;
        p.z = z;
        d.positions.add(p);
        posToChest.put(posKey(worldName, x, y, z), d.id);
    }

    /** Removes one placement of a network chest. After removal, if BOTH the block list AND the
     *  items map are empty, the chest and its file are deleted; otherwise the chest is saved. */
    private void removeNetworkPosition(ChestData d, String worldName, int x, int y, int z) {
        // The position key is dropped first, so the block stops routing to the pool even if the
        // list below held no matching entry.
        posToChest.remove(posKey(worldName, x, y, z));
        if (d.positions != null) {
            d.positions.removeIf(p -> p != null && p.x == x && p.y == y && p.z == z
                                      && eq(p.worldName, worldName));
        }
        boolean positionsEmpty = d.positions == null || d.positions.isEmpty();
        boolean itemsEmpty = d.items == null || d.items.isEmpty();
        // A pool is deleted only when no block and no stack remain. A pool with items but no
        // blocks stays on disk and is picked up again by the owner's next placement.
        if (positionsEmpty && itemsEmpty) {
            chests.remove(d.id);
            deleteChestFile(d);
        } else {
            saveChest(d);
        }
    }

    /** Returns first free slot index or -1. */
    private int firstEmptySlot(ChestData d) {
        int total = config.totalSlots();
        for (int i = 0; i < total; i++) if (!d.items.containsKey(i)) return i;
        return -1;
    }

    /** Adds a stack to the chest, merging into existing stacks first, then opening new slots.
     *  Returns quantity that did NOT fit (overflow that should go back to the player). */
    private int addStack(ChestData d, SerializedItem incoming) {
        if (incoming == null || incoming.quantity <= 0) return 0;
        int slotCap = chestSlotCap();

        // 1) Top up partially-filled matching slots up to slotCap. Items must match on
        //    itemId + durability + metadataJson, otherwise we would smush a damaged
        //    tool together with a pristine copy.
        for (Map.Entry<Integer, SerializedItem> e : d.items.entrySet()) {
            SerializedItem s = e.getValue();
            if (!canStackWith(s, incoming)) continue;
            // Slots already at or above the cap get no room and are skipped. This can happen after
            // maxStackPerSlot is lowered in the config.
            int room = slotCap - s.quantity;
            if (room <= 0) continue;
            int move = Math.min(room, incoming.quantity);
            // addStack changes the incoming record in place. On return its quantity equals the
            // value returned, so callers must not reuse it as the original amount.
            s.quantity += move;
            incoming.quantity -= move;
            if (incoming.quantity <= 0) return 0;
        }
        // 2) Open new slots while there is still quantity AND free slot indexes left.
        //    Each new slot gets a metadata-equivalent copy of the incoming record.
        int total = config.totalSlots();
        // New slots are taken from the lowest free index upward. Worked example: cap 999999,
        // 2500000 incoming and no matching stacks gives three slots of 999999, 999999 and 500002.
        for (int i = 0; i < total && incoming.quantity > 0; i++) {
            if (d.items.containsKey(i)) continue;
            SerializedItem copy = new SerializedItem();
            copy.itemId = incoming.itemId;
            copy.durability = incoming.durability;
            copy.maxDurability = incoming.maxDurability;
            // Each new slot gets its own record, so a later quantity change on one slot never
            // touches another slot or the caller's incoming object.
            copy.metadataJson = incoming.metadataJson;  // shallow ref, JSON strings are immutable
            int move = Math.min(slotCap, incoming.quantity);
            copy.quantity = move;
            incoming.quantity -= move;
            d.items.put(i, copy);
        }
        // A non-zero return means every slot index from 0 to totalSlots()-1 is in use and no
        // matching stack has room.
        return incoming.quantity; // leftover that didn't fit anywhere
    }

    /* ---------- Container resolution + per-slot deposit ---------- */

    /**
     * Resolves the live {@link ItemContainer} for the named backpack/storage
     * section on {@code player}. Returns null when the player or container is
     * missing or the name is unrecognised.
     *
     * <p>Hard-coded to the storage / backpack section IDs that the
     * UI pages emit.
     */
    private static ItemContainer resolveContainer(Player player, String containerName) {
        if (player == null || containerName == null) return null;
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return null;
            switch (containerName) {
                case CT_STORAGE:  return inv.getStorage();
                case CT_BACKPACK: return inv.getBackpack();
                default:          return null;
            }
        } catch (Exception e) { return null; }
    }

    /**
     * Deposit a single slot of one backpack/storage section into the chest. Empty or nonexistent
     * slots are silent no-ops (returns false). Saves chest JSON on success.
     *
     * @return true if a matching stack was found and its items added to the chest
     */
    boolean depositSlot(ChestData d, Player player, String containerName, short slotIdx) {
        ItemContainer container = resolveContainer(player, containerName);
        if (container == null) return false;
        boolean moved = depositOneSlotInternal(d, container, slotIdx);
        // The chest is saved only when the slot actually moved.
        if (moved) saveChest(d);
        return moved;
    }

    /**
     * Walks every slot of one or more containers and pulls all stacks into the chest. Free
     * slots, Mega Chest blocks, and stacks that the chest cannot fit are skipped.
     *
     * <p>This is the bulk counterpart of {@link #depositSlot}. It is called by the dedicated
     * deposit page when the player clicks one of the "Deposit Storage / Deposit
     * Backpack / Deposit All" buttons.
     *
     * @return number of stacks actually moved into the chest
     */
    int depositContainers(ChestData d, Player player, boolean storage, boolean backpack) {
        int moved = 0;
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return 0;

            // Build the list of containers we should walk based on the requested booleans.
            List<ItemContainer> containers = new ArrayList<>();
            if (storage)  { try { ItemContainer c = inv.getStorage();  if (c != null) containers.add(c); } catch (Exception ignored) {} }
            if (backpack) { try { ItemContainer c = inv.getBackpack(); if (c != null) containers.add(c); } catch (Exception ignored) {} }
            if (containers.isEmpty()) return 0;

            for (ItemContainer container : containers) {
                short cap = 0;
                try { cap = container.getCapacity(); } catch (Exception ignored) {}
                // A capacity read that throws leaves cap at 0, and that container is skipped.
                for (short i = 0; i < cap; i++) {
                    if (depositOneSlotInternal(d, container, i)) moved++;
                }
            }
        } catch (Exception ignored) {}
        // One save covers the whole bulk deposit, and only when at least one stack moved.
        if (moved > 0) saveChest(d);
        return moved;
    }

    /**
     * Move the stack at one slot of a container into the chest and remove it
     * from the source. Skips empty slots, Mega Chest blocks (recursion
     * prevention), and slots the chest cannot fit.
     *
     * <p>The items are added to the chest first; if removing them from the
     * source slot then fails, the chest side is rolled back so the chest
     * stays unchanged.
     */
    private boolean depositOneSlotInternal(ChestData d, ItemContainer container, short slotIdx) {
        ItemStack src;
        try { src = container.getItemStack(slotIdx); }
        catch (Exception e) { return false; }
        if (src == null || src.isEmpty()) return false;
        String sid = src.getItemId();
        // Chest items are never stored inside a chest. Both the single and the network block id
        // are refused before anything is serialised.
        if (BLOCK_ID.equals(sid) || BLOCK_NETWORK_ID.equals(sid)) return false;
        // The source quantity must be read before addStack, because addStack lowers
        // incoming.quantity as it places items. Reading it afterwards would yield the leftover,
        // not the original count.
        int srcQty = src.getQuantity();
        SerializedItem incoming = serialize(src);
        int leftover = addStack(d, incoming);
        // Worked example: a slot holds 64 and 14 do not fit. Then accepted is 50, and only 50 are
        // removed from the player's slot while 14 stay there.
        int accepted = srcQty - leftover;
        if (accepted <= 0) return false;  // chest is full
        boolean removed = false;
        try {
            // Any non-null result from the container counts as a successful removal. Only a null
            // return or an exception triggers the rollback.
            removed = container.removeItemStackFromSlot(slotIdx, accepted) != null;
        } catch (Exception ignored) {}
        if (!removed) {
            // Source remove failed: roll the chest side back so the chest stays unchanged.
            rollbackAddedItem(d, incoming.itemId, accepted);
            return false;
        }
        return true;
    }

    /**
     * Walks the chest deducting {@code amount} items matching {@code itemId}
     * starting from the HIGHEST slot index downward. Used by depositOneSlotInternal when
     * the player-side remove fails and we need to roll back the speculative
     * addStack. No-op when {@code amount <= 0}.
     */
    private void rollbackAddedItem(ChestData d, String itemId, int amount) {
        if (itemId == null || amount <= 0) return;
        List<Integer> descendingKeys = new ArrayList<>(d.items.keySet());
        // Sort descending so we start from high slot indices.
        descendingKeys.sort((a, b) -> Integer.compare(b, a));
        for (Integer slot : descendingKeys) {
            if (amount <= 0) break;
            SerializedItem s = d.items.get(slot);
            if (s == null || !itemId.equals(s.itemId)) continue;
            int take = Math.min(amount, s.quantity);
            s.quantity -= take;
            amount -= take;
            // Slots emptied by the rollback are removed from the map, so no zero-quantity entries
            // remain.
            if (s.quantity <= 0) d.items.remove(slot);
        }
    }

    /* ---------- Item movement (player <-> chest) ---------- */

    /** Take up to `maxNumToTake` items of the stack at slot (all of it if <= 0) and give them
     *  to the player. Whatever does not fit stays in the chest. */
    boolean takeSlot(ChestData d, int slot, int maxNumToTake, Player player,
                Ref<EntityStore> ref, Store<EntityStore> store) {
        // Self-heal: drop entries with quantity <= 0 instead of erroring out.
        SerializedItem s = d.items.get(slot);
        if (s == null) return false;
        // An entry with zero or negative quantity is removed and saved instead of being handed
        // out. The call still returns false.
        if (s.quantity <= 0) { d.items.remove(slot); saveChest(d); return false; }
        // A maxNumToTake of zero or below means the whole slot. For example, giveAllToPlayerOrSkip
        // passes -1. Otherwise the take is capped at what the slot holds.
        int takeAmount = maxNumToTake <= 0 ? s.quantity : Math.min(maxNumToTake, s.quantity);
        if (takeAmount <= 0) return false;

        SerializedItem copy = new SerializedItem();
        copy.itemId = s.itemId;
        copy.quantity = takeAmount;
        copy.durability = s.durability;
        copy.maxDurability = s.maxDurability;
        copy.metadataJson = s.metadataJson;     // shallow ref, immutable

        ItemStack stack = deserialize(copy);
        if (stack == null || stack.isEmpty()) return false;
        try {
            ItemStackTransaction result = Player.giveItem(stack, ref, store);
            // A null transaction is treated as nothing delivered, so the whole stack counts as
            // remainder and the slot is left unchanged.
            ItemStack left = result != null ? result.getRemainder() : stack;
            // Worked example: 100 are requested and 30 come back as remainder. Then 70 are taken
            // and the slot shrinks by 70. A full inventory gives 0 taken and returns false.
            int actuallyTaken = takeAmount - (left != null && !left.isEmpty() ? left.getQuantity() : 0);
            s.quantity -= actuallyTaken;
            if (s.quantity <= 0) d.items.remove(slot);
            saveChest(d);
            return actuallyTaken > 0;
        } catch (Exception e) {
            return false;
        }
    }

    void sortChest(ChestData d) {
        if (d.items.isEmpty()) return;
        List<SerializedItem> all = new ArrayList<>(d.items.values());
        // The map is cleared and rebuilt. Slot indices before and after sorting are unrelated, and
        // gaps between slots disappear.
        d.items.clear();
        final int cap = chestSlotCap();
        List<SerializedItem> combined = new ArrayList<>();
        for (SerializedItem s : all) {
            if (s.quantity <= 0) continue;
            boolean placed = false;
            for (SerializedItem c : combined) {
                // Merging only fills entries below the cap, and a partly merged record keeps its
                // remainder. Worked example with cap 100: stacks of 60 and 70 of one item become
                // 100 and 30.
                if (canStackWith(c, s) && c.quantity < cap) {
                    int room = cap - c.quantity;
                    int move = Math.min(room, s.quantity);
                    c.quantity += move;
                    s.quantity -= move;
                    if (s.quantity <= 0) { placed = true; break; }
                }
            }
            if (!placed) combined.add(s);
        }
        // Stacks are ordered by lower-cased itemId. Items with a null id sort first under the
        // empty key. Equal keys keep their merge order because List.sort is stable.
        combined.sort(Comparator.comparing(SerializedItem::sortKey));
        for (int i = 0; i < combined.size(); i++) {
            SerializedItem s = combined.get(i);
            if (s.quantity > 0) {
                // The cached key is cleared so it is rebuilt from itemId the next time a sort
                // runs.
                s.sortKey = null;
                // Slots are renumbered 0..n-1 in sorted order. Merging never adds entries, so n
                // never exceeds the slot count held before the sort.
                d.items.put(i, s);
            }
        }
        saveChest(d);
    }

    void giveAllToPlayerOrSkip(ChestData d, Player player,
                              Ref<EntityStore> ref, Store<EntityStore> store) {
        if (d.items.isEmpty()) return;
        List<Integer> keys = new ArrayList<>(d.items.keySet());
        // The key set is copied first, because takeSlot removes entries while this loop runs.
        // Stacks that do not fit stay in their slots.
        for (int slot : keys) { takeSlot(d, slot, -1, player, ref, store); }
    }

    /* ---------- Block Systems ---------- */

    public class MegaChestPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public MegaChestPlaceBlockSystem() { super(PlaceBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull CommandBuffer<EntityStore> buffer,
                          @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack item = event.getItemInHand();
                if (item == null || item.isEmpty()) return;
                if (!BLOCK_ID.equals(item.getItemId())) return;

                Player player = chunk.getComponent(index, Player.getComponentType());
                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                if (player == null || playerRef == null || playerRef.getUuid() == null) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;

                Vector3i pos = event.getTargetBlock();
                PendingPlace pending = new PendingPlace();
                pending.playerUuid = playerRef.getUuid().toString();
                try { pending.playerName = playerRef.getUsername(); } catch (Exception e) { pending.playerName = "?"; }
                // This timestamp is what cleanupPendingPlaces ages entries by.
                pending.timestamp = System.currentTimeMillis();
                pending.x = pos.x; pending.y = pos.y; pending.z = pos.z;
                pending.worldName = world.getName();

                // Each player may have several placements waiting at once, one entry per place
                // event.
                pendingPlaces.computeIfAbsent(pending.playerUuid, k -> new ArrayList<>()).add(pending);

                // The place event is only recorded here. Chest creation waits 100 ms and then runs
                // on the world's thread, where the block at the target can be checked.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> tryConfirmPlace(pending, world));
                }, 100, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    private void tryConfirmPlace(PendingPlace pending, World world) {
        try {
            String key = posKey(pending.worldName, pending.x, pending.y, pending.z);
            // A position that is already registered is never registered twice, so a repeated
            // confirmation cannot create a second chest record for the same block.
            if (posToChest.containsKey(key)) return;

            try {
                BlockType bt = WorldLookup.getBlockType(world, new Vector3i(pending.x, pending.y, pending.z));
                if (bt == null) return;
                // If the block is not a Mega Chest at confirmation time, for example because the
                // placement was cancelled, no chest is created. The pending entry is left for
                // cleanupPendingPlaces.
                if (!BLOCK_ID.equals(bt.getId())) return;
            } catch (Exception ex) { return; }

            // The chest record is created and saved before the deco mark. A failed mark still
            // leaves a usable chest, and reapplyDecoMarks retries the mark later.
            createChest(pending.playerUuid, pending.playerName,
                        pending.worldName, pending.x, pending.y, pending.z);
            // Register the block as "deco".
            markBlockAsDeco(world, pending.x, pending.y, pending.z);

            List<PendingPlace> list = pendingPlaces.get(pending.playerUuid);
            if (list != null) {
                // The list is locked for removal because cleanupPendingPlaces edits the same lists
                // from the scheduler thread.
                synchronized (list) { list.remove(pending); }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Place-Block system for the network chests. Mirrors MegaChestPlaceBlockSystem but
     * dispatches on BLOCK_NETWORK_ID and adds the position to the owner's network chest.
     * It shares the same 100 ms pending-place pattern as the single chest.
     */
    public class MegaChestNetworkPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public MegaChestNetworkPlaceBlockSystem() { super(PlaceBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull CommandBuffer<EntityStore> buffer,
                          @Nonnull PlaceBlockEvent event) {
            try {
                ItemStack item = event.getItemInHand();
                if (item == null || item.isEmpty()) return;
                if (!BLOCK_NETWORK_ID.equals(item.getItemId())) return;

                Player player = chunk.getComponent(index, Player.getComponentType());
                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                if (player == null || playerRef == null || playerRef.getUuid() == null) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;

                Vector3i pos = event.getTargetBlock();
                PendingPlace pending = new PendingPlace();
                pending.playerUuid = playerRef.getUuid().toString();
                try { pending.playerName = playerRef.getUsername(); } catch (Exception e) { pending.playerName = "?"; }
                pending.timestamp = System.currentTimeMillis();
                pending.x = pos.x; pending.y = pos.y; pending.z = pos.z;
                pending.worldName = world.getName();

                pendingPlaces.computeIfAbsent(pending.playerUuid, k -> new ArrayList<>()).add(pending);

                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> tryConfirmNetworkPlace(pending, world));
                }, 100, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    private void tryConfirmNetworkPlace(PendingPlace pending, World world) {
        try {
            String key = posKey(pending.worldName, pending.x, pending.y, pending.z);
            // As with single chests, an already registered position is not added again.
            if (posToChest.containsKey(key)) return;
            try {
                BlockType bt = WorldLookup.getBlockType(world, new Vector3i(pending.x, pending.y, pending.z));
                if (bt == null) return;
                if (!BLOCK_NETWORK_ID.equals(bt.getId())) return;
            } catch (Exception ex) { return; }

            // computeIfAbsent gives exactly one pool per owner id, even when two placements are
            // confirmed at nearly the same time.
            ChestData net = getOrCreateNetworkPool(pending.playerUuid, pending.playerName);
            // Keep the owner name in sync with the player's current name.
            if (pending.playerName != null && !pending.playerName.isEmpty()) {
                // The owner name shown in titles follows the name the player had at their latest
                // network placement.
                net.ownerName = pending.playerName;
            }
            addNetworkPosition(net, pending.worldName, pending.x, pending.y, pending.z);
            // The pool is saved here because getOrCreateNetworkPool never writes a file.
            saveChest(net);
            markBlockAsDeco(world, pending.x, pending.y, pending.z);

            List<PendingPlace> list = pendingPlaces.get(pending.playerUuid);
            if (list != null) { synchronized (list) { list.remove(pending); } }
        } catch (Exception ignored) {}
    }

    public class MegaChestUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public MegaChestUseBlockSystem() { super(UseBlockEvent.Pre.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull CommandBuffer<EntityStore> buffer,
                          @Nonnull UseBlockEvent.Pre event) {
            try {
                Vector3i pos = event.getTargetBlock();
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                String key = posKey(world.getName(), pos.x, pos.y, pos.z);
                String chestId = posToChest.get(key);
                if (chestId == null) return;
                ChestData chest = chests.get(chestId);
                if (chest == null) return;

                Player player = chunk.getComponent(index, Player.getComponentType());
                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                String uuid = playerRef != null && playerRef.getUuid() != null ? playerRef.getUuid().toString() : null;
                boolean isOwner = uuid != null && uuid.equals(chest.ownerUuid);

                // The use event is cancelled for every registered chest, before the access check.
                // The default block interaction never runs, whether or not the page opens.
                event.setCancelled(true);

                // With ownerOnly on, a non-owner is turned away unless they hold "*". With
                // ownerOnly off, anyone may open the chest.
                if (config.ownerOnly && !isOwner) {
                    if (playerRef == null || !isOp(playerRef)) {
                        if (playerRef != null) {
                            playerRef.sendMessage(Message.raw("This chest belongs to " + chest.ownerName + "."));
                        }
                        return;
                    }
                }

                if (player != null && playerRef != null) {
                    Ref<EntityStore> ref = chunk.getReferenceTo(index);
                    // The page keeps only the chest id and looks the record up on every event, so
                    // changes from other pages or players show on the next update.
                    player.getPageManager().openCustomPage(ref, store, new MegaChestPage(playerRef, FenmenexMegaChest.this, chest.id));
                }
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    public class MegaChestBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public MegaChestBreakBlockSystem() { super(BreakBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull CommandBuffer<EntityStore> buffer,
                          @Nonnull BreakBlockEvent event) {
            try {
                Vector3i pos = event.getTargetBlock();
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                String key = posKey(world.getName(), pos.x, pos.y, pos.z);
                String chestId = posToChest.get(key);
                if (chestId == null) return;
                ChestData chest = chests.get(chestId);
                if (chest == null) return;

                Player player = chunk.getComponent(index, Player.getComponentType());
                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                String uuid = playerRef != null && playerRef.getUuid() != null ? playerRef.getUuid().toString() : null;
                boolean isOwner = uuid != null && uuid.equals(chest.ownerUuid);

                // The same owner/OP rule as for opening decides who may break the block. Blocked
                // breaks are cancelled so the block stays.
                if (config.ownerOnly && !isOwner) {
                    if (playerRef == null || !isOp(playerRef)) {
                        event.setCancelled(true);
                        if (playerRef != null) {
                            playerRef.sendMessage(Message.raw("This chest belongs to " + chest.ownerName + "."));
                        }
                        return;
                    }
                }

                // ---- Network chest: break removes the registered position. The chest itself
                // is deleted only when its `positions` list becomes empty AND its items map is empty.
                if (chest.kind == ChestData.Kind.NETWORK) {
                    int remaining = (chest.positions != null ? chest.positions.size() : 0);
                    boolean hasItems = chest.items != null && !chest.items.isEmpty();
                    // Block the break if this position is the player's last AND items are still
                    // stored -- otherwise the pool would be unreachable.
                    if (remaining <= 1 && hasItems) {
                        event.setCancelled(true);
                        if (playerRef != null) {
                            playerRef.sendMessage(Message.raw(
                                "[Network Chest] This is your last network chest. " +
                                "Empty the storage first or place another network chest."));
                        }
                        return;
                    }
                    // Return a network chest block to the player, then remove the position.
                    if (player != null && playerRef != null) {
                        Ref<EntityStore> ref = chunk.getReferenceTo(index);
                        // The break event is not cancelled on this path. The player gets one
                        // network block item, and the world break goes ahead.
                        try { Player.giveItem(new ItemStack(BLOCK_NETWORK_ID, 1, null), ref, store); } catch (Exception ignored) {}
                        playerRef.sendMessage(Message.raw("[Network Chest] Broken."));
                    }
                    // Removing the last position of an empty pool also deletes the pool's record
                    // and file.
                    removeNetworkPosition(chest, world.getName(), pos.x, pos.y, pos.z);
                    return;
                }

                // ---- Single chest: it may only be broken when empty.
                if (!chest.items.isEmpty()) {
                    event.setCancelled(true);
                    if (playerRef != null) {
                        playerRef.sendMessage(Message.raw("[MegaChest] Empty the chest before breaking it ("
                            + chest.items.size() + " stacks remain)."));
                    }
                    return;
                }

                // Let the event through, give the player a fresh chest block and
                // remove the chest data.
                if (player != null && playerRef != null) {
                    Ref<EntityStore> ref = chunk.getReferenceTo(index);
                    try { Player.giveItem(new ItemStack(BLOCK_ID, 1, null), ref, store); } catch (Exception ignored) {}
                    playerRef.sendMessage(Message.raw("[MegaChest] Broken."));
                }
                // The record and its file are removed only after the block item has been handed
                // back.
                removeChest(chest);
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    public class MegaChestDamageBlockSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        public MegaChestDamageBlockSystem() { super(DamageBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull CommandBuffer<EntityStore> buffer,
                          @Nonnull DamageBlockEvent event) {
            try {
                if (event.getBlockType() == null) return;
                String blockId = event.getBlockType().getId();
                if (blockId == null) return;
                // Damage is only cancelled on the two chest block ids, and only for non-owners
                // without "*". Owners and OPs can damage the block normally.
                if (!BLOCK_ID.equals(blockId) && !BLOCK_NETWORK_ID.equals(blockId)) return;

                Vector3i pos = event.getTargetBlock();
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                String key = posKey(world.getName(), pos.x, pos.y, pos.z);
                String chestId = posToChest.get(key);
                if (chestId == null) return;
                ChestData chest = chests.get(chestId);
                if (chest == null) return;

                Player player = chunk.getComponent(index, Player.getComponentType());
                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                String uuid = playerRef != null && playerRef.getUuid() != null ? playerRef.getUuid().toString() : null;
                boolean isOwner = uuid != null && uuid.equals(chest.ownerUuid);

                if (config.ownerOnly && !isOwner) {
                    if (playerRef == null || !isOp(playerRef)) {
                        event.setCancelled(true);
                    }
                }
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    public class MegaChestCraftRecipeSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {
        public MegaChestCraftRecipeSystem() { super(CraftRecipeEvent.Pre.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull CommandBuffer<EntityStore> buffer,
                          @Nonnull CraftRecipeEvent.Pre event) {
            try {
                // Nothing is checked while crafting is enabled. When disabled, only recipes whose
                // primary output is one of the two chest ids are cancelled.
                if (config.craftingEnabled) return;
                CraftingRecipe recipe = event.getCraftedRecipe();
                if (recipe == null) return;
                MaterialQuantity mq = recipe.getPrimaryOutput();
                if (mq == null) return;
                String outputId = mq.getItemId();
                if (!BLOCK_ID.equals(outputId) && !BLOCK_NETWORK_ID.equals(outputId)) return;
                event.setCancelled(true);
                PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
                if (pr != null) pr.sendMessage(Message.raw("Crafting Mega Chests is disabled."));
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }

    /* ---------- UI Page ---------- */

    /** Event payload for the main MegaChest page.
     *
     * Actions: prev/next page navigation, take from a slot (left/right click),
     * opening the deposit page, plus the search query input. Bulk deposit lives
     * on the separate deposit page. */
    public static class ChestEventData {
        public String action = "";
        public int slot = -1;
        public String searchQuery;
        public static final BuilderCodec<ChestEventData> CODEC =
            BuilderCodec.builder(ChestEventData.class, ChestEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true),
                        (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                        (d, v) -> d.slot = parseInt(v, -1),
                        d -> String.valueOf(d.slot)).add()
                .append(new KeyedCodec<>("@SearchQuery", Codec.STRING, true),
                        (d, v) -> d.searchQuery = v,
                        d -> d.searchQuery).add()
                .build();
        private static int parseInt(String v, int def) {
            // Any non-numeric or missing text becomes the given default, -1 for Slot.
            try { return Integer.parseInt(v); } catch (Exception e) { return def; }
        }
    }

    /** Main chest UI page.
     *
     * <p>Without a search, every slot index of the chest is a cell and a page shows
     * slotsPerPage cells. With a search, only matching stacks are listed, ordered by
     * slot index. Each cell's click binding carries the absolute slot index. */
    public static class MegaChestPage extends InteractiveCustomUIPage<ChestEventData> {

        private final FenmenexMegaChest plugin;
        private final String chestId;
        /**
         * Zero-based; the label adds 1.
         */
        private int currentPage = 0;
        private String currentSearch = "";
        /** Filtered view of the items map. Each entry is [cellIndex, absSlotIdx]. Rebuilt every
         *  buildContent pass. With empty currentSearch the filtered list is the full range
         *  [0, total). */
        private List<int[]> filteredSlotMap = new ArrayList<>();

        public MegaChestPage(PlayerRef playerRef, FenmenexMegaChest plugin, String chestId) {
            super(playerRef, CustomPageLifetime.CanDismiss, ChestEventData.CODEC);
            this.plugin = plugin;
            this.chestId = chestId;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                          @Nonnull UIEventBuilder evt, @Nonnull Store<EntityStore> store) {
            cmd.append("Pages/MegaChestPage.ui");
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#PrevPageButton",
                                EventData.of("Action", "prevPage"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#NextPageButton",
                                EventData.of("Action", "nextPage"), false);
            // The Deposit All button opens MegaChestDepositPage.
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#DepositAllButton",
                                EventData.of("Action", "depositAll"), false);
            evt.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput",
                                EventData.of("@SearchQuery", "#SearchInput.Value"), false);
            buildContent(cmd, evt);
        }

        private void buildContent(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder evt) {
            ChestData chest = plugin.chests.get(chestId);
            if (chest == null) {
                // A page whose chest was removed shows this title and no grid.
                cmd.set("#ChestTitle.Text", "Mega Chest (gone)");
                return;
            }

            int perPage = plugin.config.slotsPerPage;
            int pages = plugin.config.pages;
            int totalCap = plugin.config.totalSlots();
            int usedStacks = chest.items.size();

            cmd.set("#ChestTitle.Text", "Mega Chest of " + chest.ownerName +
                    "  -  " + usedStacks + " / " + totalCap + " stacks used");

            cmd.clear("#SlotGrid");
            filteredSlotMap.clear();  // rebuild the filtered map this buildContent pass

            // Build the filtered list of (cellIndex, absSlotIdx) pairs. With empty currentSearch
            // every slot index maps to itself. With a non-empty search we filter by
            // case-insensitive contains() on itemId OR on the trivialized display name.
            String search = currentSearch == null ? "" : currentSearch.trim().toLowerCase();
            if (search.isEmpty()) {
                // Without a search every slot index maps to itself, so empty slots render as empty
                // cells and the page count stays at the configured pages.
                for (int i = 0; i < totalCap; i++) filteredSlotMap.add(new int[]{i, i});
            } else {
                int filterIdx = 0;
                for (Map.Entry<Integer, SerializedItem> e : chest.items.entrySet()) {
                    SerializedItem s = e.getValue();
                    if (s == null || s.itemId == null) continue;
                    String idLow = s.itemId.toLowerCase();
                    String trivLow = trivialize(s.itemId);
                    if (!idLow.contains(search) && !trivLow.contains(search)) continue;
                    // HashMap iteration order is arbitrary, so matches are collected first, then
                    // sorted by slot index and renumbered as cells 0..n-1.
                    filteredSlotMap.add(new int[]{filterIdx, e.getKey()});
                    filterIdx++;
                }
                filteredSlotMap.sort((a1, a2) -> Integer.compare(a1[1], a2[1]));
                for (int i = 0; i < filteredSlotMap.size(); i++) filteredSlotMap.get(i)[0] = i;
            }
            int filteredSize = filteredSlotMap.size();

            // Worked example: 250 matches at 108 per page gives ceil(2.31), which is 3 pages. No
            // matches still gives 1 page.
            int totalPages = search.isEmpty() ? pages : Math.max(1, (int) Math.ceil((double) filteredSize / perPage));
            // The page is pulled back when a search or a take shrinks the list below the current
            // page.
            if (currentPage >= totalPages) currentPage = Math.max(0, totalPages - 1);

            cmd.set("#PageLabel.Text", "Page " + (currentPage + 1) + " / " + totalPages);

            // Render the cells of the current page. Each cell's click binding carries
            // the absolute slot index so chest.items.get(slot) returns the right item.
            int pageStart = currentPage * perPage;
            int pageEnd = Math.min(pageStart + perPage, filteredSize);
            int cellCount = 0;
            for (int a = pageStart; a < pageEnd; a++) {
                int slot = filteredSlotMap.get(a)[1];
                SerializedItem item = chest.items.get(slot);
                // The grid was cleared above, so appended cards are addressed from 0 by their
                // position on this page, not by slot index.
                String sel = "#SlotGrid[" + cellCount + "]";
                cmd.append("#SlotGrid", "Pages/MegaChestSlot.ui");

                if (item != null && item.itemId != null) {
                    cmd.set(sel + " #ItemSlot.ItemId", item.itemId);
                    // Compact quantity badge ("9512" / "12K" / "3.5M" / "1.2B").
                    if (item.quantity > 1) {
                        // A quantity of exactly 1 shows no badge.
                        cmd.set(sel + " #ItemQuantity.Text", formatQty(item.quantity));
                    } else {
                        cmd.set(sel + " #ItemQuantity.Text", "");
                    }
                    // Durability badge -- when the stored item is damaged, emit a
                    // colour-graded "<n>%" badge. We clear the label otherwise.
                    if (item.maxDurability > 0 && item.durability < item.maxDurability) {
                        // Worked example: durability 45 of max 150 gives 30%. Bands are above 70
                        // green, 31 to 70 yellow, and 30 and below red.
                        int pct = (int) Math.round((item.durability / item.maxDurability) * 100.0);
                        if (pct < 0) pct = 0;
                        // A barely damaged item, such as 149.5 of 150, rounds to 100, and the
                        // clamp shows it as 99% so a damaged item never looks full.
                        if (pct > 99) pct = 99; // 100% = not displayed (handled above)
                        cmd.set(sel + " #ItemDurability.Text", pct + "%");
                        String color = pct > 70 ? "#7dd87d" : pct > 30 ? "#e8c860" : "#e87070";
                        cmd.set(sel + " #ItemDurability.Style.TextColor", color);
                    } else {
                        cmd.set(sel + " #ItemDurability.Text", "");
                    }
                    // The binding carries the absolute slot index, not the cell index, so a take
                    // hits the right stack even while a search filter is active.
                    EventData ed = EventData.of("Action", "take").append("Slot", String.valueOf(slot));
                    evt.addEventBinding(CustomUIEventBindingType.Activating, sel + " #SlotButton", ed, false);
                    // Right-click = take up to RIGHT_CLICK_TAKE items.
                    EventData edRight = EventData.of("Action", "takeAllSlot").append("Slot", String.valueOf(slot));
                    evt.addEventBinding(CustomUIEventBindingType.RightClicking, sel + " #SlotButton", edRight, false);
                } else {
                    // Empty cell. Render with empty quantity.
                    cmd.set(sel + " #ItemQuantity.Text", "");
                }
                cellCount++;
            }

            String statusText = "Left-click = " + LEFT_CLICK_TAKE +
                "  -  " +
                "Right-click = " + RIGHT_CLICK_TAKE +
                " (full inventory)  -  " +
                "Auto-sort on close.";
            // An empty result for a non-empty search replaces the usage hint.
            if (filteredSize == 0 && !search.isEmpty()) {
                cmd.set("#StatusText.Text", "No items match '" + search + "'.");
            } else {
                cmd.set("#StatusText.Text", statusText);
            }
        }

        /** partialUpdate refreshes the visible grid without re-appending the .ui
         *  page: it builds a fresh UICommandBuilder + UIEventBuilder and calls
         *  sendUpdate(false). */
        private void partialUpdate() {
            try {
                UICommandBuilder page = new UICommandBuilder();
                UIEventBuilder events = new UIEventBuilder();
                buildContent(page, events);
                sendUpdate(page, events, false);
            } catch (Exception ignored) {}
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                     @Nonnull ChestEventData data) {
            if (data == null) return;
            // Search path before the action switch: a search event carries
            // @SearchQuery and no action.
            if (data.searchQuery != null) {
                // A new search always restarts at the first page.
                currentSearch = data.searchQuery;
                currentPage = 0;
                partialUpdate();
                return;
            }
            String action = data.action == null ? "" : data.action;
            ChestData chest = plugin.chests.get(chestId);
            // If the chest record is gone, for example after it was broken, the page closes on the
            // next event.
            if (chest == null) { close(); return; }

            switch (action) {
                case "prevPage":
                    if (currentPage > 0) currentPage--;
                    partialUpdate();
                    break;
                case "nextPage": {
                    // The last page index reflects the filter -- when the search is active the
                    // list can be smaller than totalSlots(), so Next must clamp to the filtered end.
                    int perPage = plugin.config.slotsPerPage;
                    String q = currentSearch == null ? "" : currentSearch.trim().toLowerCase();
                    int filteredSize = q.isEmpty() ? plugin.config.totalSlots() : countMatches(chest, q);
                    // Worked example: 1080 slots at 108 per page gives index 9. With no search
                    // matches it gives 0.
                    int lastPageIndex = Math.max(0, (int) Math.ceil((double) filteredSize / perPage) - 1);
                    if (currentPage < lastPageIndex) currentPage++;
                    partialUpdate();
                    break;
                }
                case "take": {
                    // Left-click: take up to LEFT_CLICK_TAKE items.
                    if (data.slot < 0) return;
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null) return;
                    plugin.takeSlot(chest, data.slot, LEFT_CLICK_TAKE, player, ref, store);
                    partialUpdate();
                    break;
                }
                case "takeAllSlot": {
                    // Right-click: take up to RIGHT_CLICK_TAKE items.
                    if (data.slot < 0) return;
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null) return;
                    plugin.takeSlot(chest, data.slot, RIGHT_CLICK_TAKE, player, ref, store);
                    partialUpdate();
                    break;
                }
                case "depositAll": {
                    // Open the dedicated deposit page.
                    PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null || pr == null) return;
                    player.getPageManager().openCustomPage(ref, store,
                        new MegaChestDepositPage(pr, plugin, chestId));
                    break;
                }
            }
        }

        /** Counts items in the chest that match `q` (case-insensitive contains()
         *  on itemId OR trivialized name). An empty query returns the total slot count. */
        private int countMatches(ChestData chest, String q) {
            if (q.isEmpty()) return plugin.config.totalSlots();
            int n = 0;
            for (SerializedItem s : chest.items.values()) {
                if (s == null || s.itemId == null) continue;
                if (s.itemId.toLowerCase().contains(q) || trivialize(s.itemId).contains(q)) n++;
            }
            return n;
        }

        @Override
        public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            try {
                ChestData chest = plugin.chests.get(chestId);
                // Closing the page sorts and renumbers the chest, so slot indices seen before
                // closing do not survive.
                if (chest != null) plugin.sortChest(chest);
            } catch (Exception ignored) {}
        }
    }

    /* ---------- Deposit-containers page ---------- */

    /** Event payload for the deposit page.
     *
     *  A click on slot N in the storage section emits
     *      Action="depositSlot", Container="storage", Slot="N"
     *  a click on slot N in the backpack section emits
     *      Action="depositSlot", Container="backpack", Slot="N"
     *  Carrying the container in the payload lets the handler resolve the
     *  matching ItemContainer at dispatch time. */
    public static class DepositEventData {
        public String action = "";
        public String container;
        public int slot = -1;
        public static final BuilderCodec<DepositEventData> CODEC =
            BuilderCodec.builder(DepositEventData.class, DepositEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true),
                        (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Container", Codec.STRING, true),
                        (d, v) -> d.container = v, d -> d.container).add()
                .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                        (d, v) -> d.slot = parseInt(v, -1),
                        d -> String.valueOf(d.slot)).add()
                .build();
        private static int parseInt(String v, int def) {
            try { return Integer.parseInt(v); } catch (Exception e) { return def; }
        }
    }

    /** Deposit-containers page: lets the player move stacks from storage and
     * backpack into the chest.
     *
     * Layout: title, back button, three deposit buttons (storage / backpack / all),
     * a slot grid for storage and one for backpack, and a status line. */
    public static class MegaChestDepositPage extends InteractiveCustomUIPage<DepositEventData> {

        private final FenmenexMegaChest plugin;
        private final String chestId;

        public MegaChestDepositPage(PlayerRef playerRef, FenmenexMegaChest plugin, String chestId) {
            super(playerRef, CustomPageLifetime.CanDismiss, DepositEventData.CODEC);
            this.plugin = plugin;
            this.chestId = chestId;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                          @Nonnull UIEventBuilder evt, @Nonnull Store<EntityStore> store) {
            cmd.append("Pages/MegaChestDepositPage.ui");
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#DepositStorageButton",
                                EventData.of("Action", "depositStorage"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#DepositBackpackButton",
                                EventData.of("Action", "depositBackpack"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#DepositAllButton",
                                EventData.of("Action", "depositAll"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
                                EventData.of("Action", "back"), false);
            buildContent(ref, cmd, evt, store);
        }

        private void buildContent(@Nonnull Ref<EntityStore> ref,
                                  @Nonnull UICommandBuilder cmd,
                                  @Nonnull UIEventBuilder evt,
                                  @Nonnull Store<EntityStore> store) {
            ChestData chest = plugin.chests.get(chestId);
            if (chest == null) {
                cmd.set("#DepositTitle.Text", "Mega Chest (gone)");
                return;
            }
            cmd.set("#DepositTitle.Text", "Deposit to Mega Chest of " + chest.ownerName);

            // Each pass rebuilds the grids from the current inventory.
            cmd.clear("#StorageGrid");
            cmd.clear("#BackpackGrid");

            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            Inventory inv = player.getInventory();
            if (inv == null) return;

            ItemContainer storage = null;
            ItemContainer backpack = null;
            try { storage = inv.getStorage(); } catch (Exception ignored) {}
            try { backpack = inv.getBackpack(); } catch (Exception ignored) {}

            // Capacities are read on every render.
            short storCap = capOf(storage);
            short packCap = capOf(backpack);

            String storageLabel = "Storage (" + storCap + " slots)";
            cmd.set("#StorageLabel.Text", storageLabel);
            renderContainer(cmd, evt, "#StorageGrid", CT_STORAGE, storage, storCap);

            // With no backpack capacity, only the label changes and no backpack cards are drawn.
            if (packCap > 0) {
                cmd.set("#BackpackLabel.Text", "Backpack (" + packCap + " slots)");
                renderContainer(cmd, evt, "#BackpackGrid", CT_BACKPACK, backpack, packCap);
            } else {
                // No backpack capacity -- show a clear empty state rather than nothing.
                cmd.set("#BackpackLabel.Text", "Backpack (none unlocked)");
            }

            cmd.set("#StatusText.Text", "Click a slot to deposit just that stack.  " +
                                        "Or use the buttons above for bulk deposit.");
        }

        /**
         * Render one backpack/storage section. For each slot we
         *  - append a fresh {@code MegaChestSlot.ui} card into {@code gridPath},
         *  - populate #ItemSlot / #ItemQuantity / #ItemDurability with the source stack at slot i
         *  - bind an {@code Activating} handler that dispatches
         *    {@code Action=depositSlot, Container=<ct>, Slot=i} to handleDataEvent.
         *
         * <p>Empty slots get cleared labels and no click binding.
         */
        private void renderContainer(@Nonnull UICommandBuilder cmd,
                                     @Nonnull UIEventBuilder evt,
                                     @Nonnull String gridPath,
                                     @Nonnull String ct,
                                     ItemContainer source,
                                     short cap) {
            // A missing container or zero capacity draws nothing for that section.
            if (source == null || cap <= 0) return;
            for (short i = 0; i < cap; i++) {
                // The selector index equals the loop index, because the grid was cleared and cards
                // are appended in slot order.
                String selector = gridPath + "[" + i + "]";
                cmd.append(gridPath, "Pages/MegaChestSlot.ui");

                ItemStack stack = null;
                try { stack = source.getItemStack(i); } catch (Exception ignored) {}
                if (stack != null && !stack.isEmpty()) {
                    cmd.set(selector + " #ItemSlot.ItemId", stack.getItemId());
                    int qty = stack.getQuantity();
                    cmd.set(selector + " #ItemQuantity.Text", qty > 1 ? formatQty(qty) : "");
                    double dur = 0; double max = 0;
                    try { dur = stack.getDurability(); } catch (Exception ignored) {}
                    try { max = stack.getMaxDurability(); } catch (Exception ignored) {}
                    if (max > 0 && dur < max) {
                        int pct = (int) Math.round((dur / max) * 100.0);
                        if (pct < 0) pct = 0; if (pct > 99) pct = 99;
                        cmd.set(selector + " #ItemDurability.Text", pct + "%");
                        String color = pct > 70 ? "#7dd87d" : pct > 30 ? "#e8c860" : "#e87070";
                        cmd.set(selector + " #ItemDurability.Style.TextColor", color);
                    } else {
                        cmd.set(selector + " #ItemDurability.Text", "");
                    }
                    EventData ed = EventData.of("Action", "depositSlot")
                                            .append("Container", ct)
                                            .append("Slot", String.valueOf(i));
                    evt.addEventBinding(CustomUIEventBindingType.Activating, selector + " #SlotButton", ed, false);
                } else {
                    cmd.set(selector + " #ItemQuantity.Text", "");
                    cmd.set(selector + " #ItemDurability.Text", "");
                }
            }
        }

        private void partialUpdate(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
            try {
                UICommandBuilder page = new UICommandBuilder();
                UIEventBuilder events = new UIEventBuilder();
                buildContent(ref, page, events, store);
                sendUpdate(page, events, false);
            } catch (Exception ignored) {}
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                    @Nonnull DepositEventData data) {
            if (data == null) return;
            ChestData chest = plugin.chests.get(chestId);
            if (chest == null) { close(); return; }
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (player == null) return;

            switch (data.action == null ? "" : data.action) {
                case "depositSlot": {
                    // Slot must be >= 0 and a container given; unknown container
                    // names are rejected by resolveContainer.
                    if (data.slot < 0 || data.container == null) return;
                    // The slot is narrowed to short to match the container slot type. Unknown
                    // container names make depositSlot return false without changes.
                    plugin.depositSlot(chest, player, data.container, (short) data.slot);
                    partialUpdate(ref, store);
                    break;
                }
                case "depositStorage": {
                    int n = plugin.depositContainers(chest, player, true, false);
                    pr.sendMessage(Message.raw(n > 0
                        ? "[MegaChest] Deposited " + n + " stack(s) from Storage."
                        : "[MegaChest] Nothing to deposit (or chest full)."));
                    partialUpdate(ref, store);
                    break;
                }
                case "depositBackpack": {
                    int n = plugin.depositContainers(chest, player, false, true);
                    pr.sendMessage(Message.raw(n > 0
                        ? "[MegaChest] Deposited " + n + " stack(s) from Backpack."
                        : "[MegaChest] Nothing to deposit (or chest full)."));
                    partialUpdate(ref, store);
                    break;
                }
                case "depositAll": {
                    int n = plugin.depositContainers(chest, player, true, true);
                    pr.sendMessage(Message.raw(n > 0
                        ? "[MegaChest] Deposited " + n + " stack(s)."
                        : "[MegaChest] Nothing to deposit (or chest full)."));
                    partialUpdate(ref, store);
                    break;
                }
                case "back": {
                    // Re-open the main MegaChestPage.
                    if (pr != null) {
                        // A fresh main page is opened, so page number and search start over.
                        player.getPageManager().openCustomPage(ref, store,
                            new MegaChestPage(pr, plugin, chestId));
                    }
                    break;
                }
            }
        }

        private static short capOf(ItemContainer c) {
            if (c == null) return 0;
            try { return c.getCapacity(); } catch (Exception e) { return 0; }
        }
    }

    /* ---------- Commands ---------- */

    public class MegaChestCommand extends AbstractPlayerCommand {
        public MegaChestCommand() {
            super("megachest", "Mega Chest plugin commands");
            // The root command is open to everyone and only prints help. Each subcommand checks
            // for "*" itself through isOpUuid.
            this.requireNoPermission();
            this.addSubCommand(new MegaChestGiveCommand());
            this.addSubCommand(new MegaChestGiveNetworkCommand());
            this.addSubCommand(new MegaChestReloadCommand());
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            playerRef.sendMessage(Message.raw("/megachest give [player]      - give a Mega Chest item (OP)"));
            playerRef.sendMessage(Message.raw("/megachest givenet [player]   - give a Network Chest item (OP)"));
            playerRef.sendMessage(Message.raw("/megachest reload             - reload config (OP)"));
            playerRef.sendMessage(Message.raw("Slots per page: " + config.slotsPerPage +
                "   Pages: " + config.pages + "   Crafting: " + (config.craftingEnabled ? "enabled" : "disabled")));
        }
    }

    public class MegaChestGiveCommand extends AbstractPlayerCommand {
        private final OptionalArg<String> targetArg =
            this.withOptionalArg("target", "Player name (default: yourself)", ArgTypes.STRING);

        public MegaChestGiveCommand() { super("give", "Give a Mega Chest item (OP only)"); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef sender,
                               @Nonnull World world) {
            if (!isOpUuid(sender.getUuid())) { sender.sendMessage(Message.raw("Operators only.")); return; }
            String targetName = ctx.get(targetArg);
            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player == null) { sender.sendMessage(Message.raw("Could not access your inventory.")); return; }
                // The item always goes to the sender's own inventory. A target name only adds a
                // note to the reply.
                ItemStackTransaction result = Player.giveItem(new ItemStack(BLOCK_ID, 1, null), ref, store);
                if (result != null && result.getRemainder() != null && !result.getRemainder().isEmpty()) {
                    sender.sendMessage(Message.raw("Inventory full."));
                } else {
                    sender.sendMessage(Message.raw("Gave 1x Mega Chest" +
                        (targetName != null && !targetName.isEmpty() ? " (note: target arg ignored - giving to yourself)" : "") + "."));
                }
            } catch (Exception e) { sender.sendMessage(Message.raw("Could not give item.")); }
        }
    }

    /**
     * `/megachest givenet [player]` mirrors `MegaChestGiveCommand`. Hands the player a
     * `FenmenexMegaChestNetwork_Block` which resolves to a per-owner shared pool.
     * See {@link ChestData.Kind#NETWORK}.
     */
    public class MegaChestGiveNetworkCommand extends AbstractPlayerCommand {
        private final OptionalArg<String> targetArg =
            this.withOptionalArg("target", "Player name (default: yourself)", ArgTypes.STRING);

        public MegaChestGiveNetworkCommand() { super("givenet", "Give a Network Chest item (OP only)"); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef sender,
                               @Nonnull World world) {
            if (!isOpUuid(sender.getUuid())) { sender.sendMessage(Message.raw("Operators only.")); return; }
            String targetName = ctx.get(targetArg);
            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player == null) { sender.sendMessage(Message.raw("Could not access your inventory.")); return; }
                // As with give, the network block goes to the sender, whatever target is named.
                ItemStackTransaction result = Player.giveItem(new ItemStack(BLOCK_NETWORK_ID, 1, null), ref, store);
                if (result != null && result.getRemainder() != null && !result.getRemainder().isEmpty()) {
                    sender.sendMessage(Message.raw("Inventory full."));
                } else {
                    sender.sendMessage(Message.raw("Gave 1x Network Chest" +
                        (targetName != null && !targetName.isEmpty() ? " (note: target arg ignored - giving to yourself)" : "") + "."));
                }
            } catch (Exception e) { sender.sendMessage(Message.raw("Could not give item.")); }
        }
    }

    public class MegaChestReloadCommand extends AbstractPlayerCommand {
        public MegaChestReloadCommand() { super("reload", "Reload MegaChest config (OP only)"); }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef sender,
                               @Nonnull World world) {
            if (!isOpUuid(sender.getUuid())) { sender.sendMessage(Message.raw("Operators only.")); return; }
            // Only the config is reloaded. Chest records and files already loaded stay as they
            // are.
            reloadConfig();
            sender.sendMessage(Message.raw("[MegaChest] Config reloaded. slotsPerPage=" + config.slotsPerPage +
                ", pages=" + config.pages + ", craftingEnabled=" + config.craftingEnabled));
        }
    }
}
