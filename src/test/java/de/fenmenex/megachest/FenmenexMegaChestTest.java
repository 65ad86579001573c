/*
 * Drives the plugin end to end through a Console, feeding it scripted lines such as join, place,
 * use, click, screen and inv, and checking both the printed output and the JSON files the plugin
 * writes under DIR. Each test wipes DIR first and may then seed config.json, chest or pool files
 * before start(), so the plugin finds them when it loads. All console output goes into one shared
 * buffer, which run() clears so that each call returns only its own lines. restart() stops and
 * reloads the plugin to check what survives on disk.
 */
package de.fenmenex.megachest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the plugin through the Hytale server stand-in as its console does: loaded by its manifest.json, players
 * joining and acting line by line. Surefire runs these in target/test-server; each test starts with no plugin files.
 */
class FenmenexMegaChestTest {
    /**
     * Relative, so it resolves against the working directory; every file helper below resolves
     * against it.
     */
    private static final Path DIR = Path.of("plugins/FenmenexMegaChest");
    private static final String CHEST = FenmenexMegaChest.BLOCK_ID;
    private static final String NETWORK = FenmenexMegaChest.BLOCK_NETWORK_ID;

    /**
     * Kept for the whole test, so each console that start() creates writes into the same buffer.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Null until start() and after a test stops the server itself; stop() relies on that.
     */
    private Console server;

    @BeforeEach
    void noPluginFiles() throws IOException {
        // A fresh working directory has no plugin folder yet, and Files.walk would throw on a
        // missing root.
        if (!Files.exists(DIR)) return;
        try (Stream<Path> files = Files.walk(DIR)) {
            // Reverse order puts children before their parents, so "chests/c1.json" is deleted
            // before "chests" and each directory is already empty when its turn comes.
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    @AfterEach
    void stop() {
        // job01 stops and nulls the server itself, so this guard keeps it from being stopped a
        // second time.
        if (server != null) server.stop();
    }

    private void start() throws Exception {
        // A second start() in the same test stops the running console before a new one replaces
        // it.
        stop();
        // The stream encodes as UTF-8 to match the decoding in run(), which a name like Zoë needs.
        server = new Console(new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
    }

    private void restart() throws Exception {
        // The console is nulled after stopping so that the stop() inside start() does not stop it
        // again.
        server.stop();
        server = null;
        start();
    }

    /** Runs console lines; returns what they printed, which never holds a UI error. */
    private String run(String... lines) {
        // Drops everything printed before, including output from start(), so that callers can
        // assert on exact text.
        printed.reset();
        for (String line : lines) server.run(line);
        String out = printed.toString(StandardCharsets.UTF_8);
        // Passing out as the message shows the whole output when the check fails.
        assertFalse(out.contains("UI error"), out);
        return out;
    }

    private void placeWithGive(String who, String item, String pos) {
        // Any item other than CHEST is given with givenet, so item must be CHEST or NETWORK. Both
        // give commands are operator-only, so who must have joined as op.
        run("cmd " + who + (item.equals(CHEST) ? " /megachest give" : " /megachest givenet"),
            "place " + who + " " + item + " " + pos, "wait 250");
    }

    /** Fills the hotbar first, so that the items land in storage, then deposits them through the deposit page. */
    private String deposit(String who, String pos, String item, int qty) {
        // The first #DepositAllButton click on the chest page opens the deposit page, and the
        // second deposits from it, as job09 shows.
        return run("additem " + who + " Junk 900", "additem " + who + " " + item + " " + qty, "use " + who + " " + pos,
                   "click " + who + " #DepositAllButton", "click " + who + " #DepositAllButton", "close " + who);
    }

    private static void write(String path, String text) throws IOException {
        // Creates "chests" or "network" so that files can be seeded before the plugin has created
        // those folders.
        Files.createDirectories(DIR.resolve(path).getParent());
        Files.writeString(DIR.resolve(path), text);
    }

    /** A chest of alice at 5 64 5, as a chest file that the plugin loads on start. */
    private static void writeChest(String file, String items) throws IOException {
        // The file name is a parameter so that the same content can be written as a .tmp file.
        // Every test that loads such a file joins alice as an operator, and operators open any
        // chest, so it does not matter whether "u1" is alice's own id.
        write("chests/" + file, "{\"id\":\"c1\",\"ownerUuid\":\"u1\",\"ownerName\":\"alice\",\"worldName\":\"default\","
              + "\"x\":5,\"y\":64,\"z\":5,\"items\":{" + items + "}}");
    }

    private static String item(int slot, String id, int qty) {
        // item(0, "Rock_Gem_Ruby", 12) gives "0":{"itemId":"Rock_Gem_Ruby","quantity":12}; callers
        // join several entries with commas.
        return "\"" + slot + "\":{\"itemId\":\"" + id + "\",\"quantity\":" + qty + "}";
    }

    private static List<Path> files(String dir) throws IOException {
        // Sorting makes get(0) deterministic. The listing throws if the folder does not exist.
        try (Stream<Path> s = Files.list(DIR.resolve(dir))) { return s.sorted().collect(Collectors.toList()); }
    }

    private static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** slot -> "id xqty" of a chest file. */
    private static String items(Path file) throws IOException {
        // TreeMap orders slots numerically, so slot 10 follows slot 9. toString gives a form such
        // as {0=Rock_Gem_Ruby x60} that assertEquals can compare.
        Map<Integer, String> items = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : json(file).getAsJsonObject("items").entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            items.put(Integer.parseInt(e.getKey()), s.get("itemId").getAsString() + " x" + s.get("quantity").getAsInt());
        }
        return items.toString();
    }

    /* ---------- One test a job (shared/JOBS.md) ---------- */

    @Test
    void job01_startWritesTheDefaultConfigAndShutdownWritesEveryChest() throws Exception {
        start();
        // The spaced "key": value form shows the plugin pretty-prints the file. The "_comment_"
        // keys are written next to the settings.
        String config = Files.readString(DIR.resolve("config.json"));
        assertTrue(config.contains("\"slotsPerPage\": 108") && config.contains("\"pages\": 10")
                   && config.contains("\"maxStackPerSlot\": 999999") && config.contains("\"_comment_ownerOnly\""), config);
        assertTrue(Files.isDirectory(DIR.resolve("chests")) && Files.isDirectory(DIR.resolve("network")));
        run("join alice op");
        placeWithGive("alice", CHEST, "1 64 1");
        Path chest = files("chests").get(0);
        // The chest file is deleted after placement, so its return after stop() can only come from
        // the save on shutdown.
        Files.delete(chest);
        server.stop();
        server = null;
        assertTrue(Files.exists(chest));
    }

    @Test
    void job02_placingAMegaChestRecordsItAndMarksTheBlockDeco() throws Exception {
        start();
        run("join alice op");
        placeWithGive("alice", CHEST, "10 64 -3");
        JsonObject chest = json(files("chests").get(0));
        assertEquals("alice", chest.get("ownerName").getAsString());
        assertEquals("default", chest.get("worldName").getAsString());
        assertEquals(List.of(10, 64, -3), List.of(chest.get("x").getAsInt(), chest.get("y").getAsInt(), chest.get("z").getAsInt()));
        assertTrue(chest.has("ownerUuid"));
        // "(deco)" is how the block command prints the mark the plugin puts on the placed block.
        assertTrue(run("block 10 64 -3").contains("FenmenexMegaChest_Block (deco)"));
    }

    @Test
    void job03_networkChestsOfOneOwnerShareOnePool() throws Exception {
        start();
        run("join alice op");
        placeWithGive("alice", NETWORK, "1 64 1");
        placeWithGive("alice", NETWORK, "40 70 40");
        List<Path> pools = files("network");
        assertEquals(1, pools.size());
        JsonObject pool = json(pools.get(0));
        // The pool file is named from the owner's uuid, so a second network chest of alice joins
        // it instead of creating another file.
        assertEquals("net_" + pool.get("ownerUuid").getAsString() + ".json", pools.get(0).getFileName().toString());
        assertEquals(2, pool.getAsJsonArray("positions").size());
        // Deposited at one block and then seen at the other, which proves both blocks read one
        // pool.
        deposit("alice", "1 64 1", "Rock_Gem_Ruby", 50);
        run("use alice 40 70 40");
        assertTrue(run("screen alice").contains("#SlotGrid[0] #ItemSlot.ItemId = Rock_Gem_Ruby"));
    }

    @Test
    void job04_onlyTheOwnerOpensTheChest() throws Exception {
        start();
        run("join alice", "join bob");
        // alice is not an operator here, so the chest comes from additem, since give is refused to
        // non-operators.
        run("additem alice " + CHEST + " 1", "place alice " + CHEST + " 3 64 3", "wait 250");
        String refused = run("use bob 3 64 3", "screen bob");
        assertTrue(refused.contains("[bob] This chest belongs to alice.") && refused.contains("use cancelled")
                   && refused.contains("bob has no page open"), refused);
        String opened = run("use alice 3 64 3", "screen alice");
        // The owner's use is cancelled as well; the plugin opens its own page in place of the
        // block's default action.
        assertTrue(opened.contains("use cancelled") && opened.contains("alice's page MegaChestPage"), opened);
    }

    @Test
    void job05_chestPageShowsTitlePageCardsAndUsage() throws Exception {
        // Slot 1 carries durability 45 of 150, which is shown as a percentage below.
        writeChest("c1.json", item(0, "Rock_Gem_Ruby", 12999) + ","
                   + "\"1\":{\"itemId\":\"Tool_Pickaxe_Iron\",\"quantity\":1,\"durability\":45,\"maxDurability\":150}");
        start();
        String screen = run("join alice op", "use alice 5 64 5", "screen alice");
        // 1080 is 108 slots per page times 10 pages.
        assertTrue(screen.contains("#ChestTitle.Text = Mega Chest of alice  -  2 / 1080 stacks used"), screen);
        assertTrue(screen.contains("#PageLabel.Text = Page 1 / 10"), screen);
        // 12999 shows as 12K, so the value is cut down, not rounded up to 13K.
        assertTrue(screen.contains("#SlotGrid[0] #ItemQuantity.Text = 12K"), screen);
        assertTrue(screen.contains("#SlotGrid[1] #ItemSlot.ItemId = Tool_Pickaxe_Iron"), screen);
        // A quantity of 1 prints no quantity text.
        assertFalse(screen.contains("#SlotGrid[1] #ItemQuantity.Text"), screen);
        // 45 / 150 = 30%, shown in the red colour.
        assertTrue(screen.contains("#SlotGrid[1] #ItemDurability.Text = 30%")
                   && screen.contains("#SlotGrid[1] #ItemDurability.Style.TextColor = #e87070"), screen);
        // 4500 matches 45 slots of 100 (see the note in job08).
        assertTrue(screen.contains("#StatusText.Text = Left-click = 100  -  Right-click = 4500"), screen);
        // The grid always holds one document per slot of a page, used or not.
        assertTrue(screen.contains("#SlotGrid: 108 documents"), screen);
    }

    @Test
    void job06_pagingIsClampedAtTheFirstAndLastPage() throws Exception {
        // Slots 0 to 107 fill page 1, so slot 108 is the first slot of page 2.
        writeChest("c1.json", item(108, "Rock_Gem_Ruby", 7));
        start();
        // Clicking previous on page 1 must leave the page unchanged.
        run("join alice op", "use alice 5 64 5", "click alice #PrevPageButton");
        assertTrue(run("screen alice").contains("Page 1 / 10"));
        String second = run("click alice #NextPageButton", "screen alice");
        assertTrue(second.contains("Page 2 / 10") && second.contains("#SlotGrid[0] #ItemQuantity.Text = 7"), second);
        // From page 2, eight clicks reach page 10; the ninth checks that the last page holds.
        for (int i = 0; i < 9; i++) run("click alice #NextPageButton");
        assertTrue(run("screen alice").contains("Page 10 / 10"));
    }

    @Test
    void job07_searchFiltersByIdOrShortNameFromPageOne() throws Exception {
        // Slot 300 lies on page 3 (slots 216 to 323).
        writeChest("c1.json", item(0, "Ingredient_Bar_Gold", 5) + "," + item(300, "Rock_Gem_Ruby", 3));
        start();
        // Moves to page 2 first, so the results landing on page 1 shows that a search resets the
        // page.
        run("join alice op", "use alice 5 64 5", "click alice #NextPageButton");
        String ruby = run("type alice #SearchInput Ruby", "screen alice");
        // "Page 1 / 1" shows the pages are counted over the matches: one match fits on one page.
        assertTrue(ruby.contains("Page 1 / 1") && ruby.contains("#SlotGrid[0] #ItemSlot.ItemId = Rock_Gem_Ruby")
                   && ruby.contains("#SlotGrid: 1 documents"), ruby);
        String none = run("type alice #SearchInput zzz", "screen alice");
        assertTrue(none.contains("#StatusText.Text = No items match 'zzz'.") && none.contains("#SlotGrid: 0 documents"), none);
    }

    @Test
    void job08_takeGivesUpTo100Or4500AndKeepsWhatDoesNotFit() throws Exception {
        writeChest("c1.json", item(0, "Rock_Gem_Ruby", 5000));
        start();
        // A left-click on a slot takes 100 of it.
        run("join alice op", "use alice 5 64 5", "click alice #SlotGrid[0] #SlotButton");
        assertTrue(run("inv alice").contains("hotbar[0] Rock_Gem_Ruby x100"));
        // The file already shows 4900 before the page is closed, so a take is saved at once.
        assertEquals("{0=Rock_Gem_Ruby x4900}", items(DIR.resolve("chests/c1.json")));
        run("rightclick alice #SlotGrid[0] #SlotButton");
        // 45 slots of 100 hold 4500, of which 100 were already taken: 4400 go, 500 stay.
        assertEquals("{0=Rock_Gem_Ruby x500}", items(DIR.resolve("chests/c1.json")));
        assertTrue(run("screen alice").contains("#SlotGrid[0] #ItemQuantity.Text = 500"));
    }

    @Test
    void job09_depositPageMovesStacksButNeverChestBlocks() throws Exception {
        start();
        run("join alice op");
        // Places one chest, then gives a second so that it lands in storage and can be checked as
        // never deposited.
        placeWithGive("alice", CHEST, "2 64 2");
        run("additem alice Junk 900", "cmd alice /megachest give", "additem alice Rock_Gem_Ruby 150",
            "use alice 2 64 2", "click alice #DepositAllButton");
        String page = run("screen alice");
        // 36 documents means the storage grid shows 36 slots.
        assertTrue(page.contains("#BackpackLabel.Text = Backpack (none unlocked)") && page.contains("#StorageGrid: 36 documents")
                   && page.contains("#StorageGrid[0] #ItemSlot.ItemId = " + CHEST)
                   && page.contains("#StorageGrid[1] #ItemSlot.ItemId = Rock_Gem_Ruby"), page);
        // Clicking one storage slot deposits that stack, so the slot shows no item afterwards.
        assertFalse(run("click alice #StorageGrid[1] #SlotButton", "screen alice").contains("#StorageGrid[1] #ItemSlot"));
        assertTrue(run("click alice #DepositAllButton").contains("[alice] [MegaChest] Deposited 1 stack(s)."));
        assertTrue(run("click alice #DepositStorageButton").contains("[MegaChest] Nothing to deposit (or chest full)."));
        assertTrue(run("click alice #DepositBackpackButton").contains("[MegaChest] Nothing to deposit (or chest full)."));
        // The chest item is still in storage after all three deposit buttons.
        assertTrue(run("inv alice").contains("storage[0] " + CHEST + " x1"));
        String back = run("click alice #BackButton", "screen alice");
        // Back returns to the chest page, which now holds the 150 deposited rubies.
        assertTrue(back.contains("alice's page MegaChestPage") && back.contains("#SlotGrid[0] #ItemQuantity.Text = 150"), back);
    }

    @Test
    void job10_closingTheChestPageMergesUpToTheCapAndSortsById() throws Exception {
        // Only the cap is set; the other settings keep their defaults.
        write("config.json", "{\"maxStackPerSlot\": 100}");
        writeChest("c1.json", item(0, "Rock_Gem_Ruby", 60) + "," + item(4, "Ingredient_Bar_Gold", 10) + ","
                   + item(9, "Rock_Gem_Ruby", 70));
        start();
        run("join alice op", "use alice 5 64 5", "close alice");
        // With a cap of 100, 60 + 70 = 130 rubies merge into 100 and 30. Gold sorts before ruby by
        // id, and slots are renumbered from 0.
        assertEquals("{0=Ingredient_Bar_Gold x10, 1=Rock_Gem_Ruby x100, 2=Rock_Gem_Ruby x30}", items(DIR.resolve("chests/c1.json")));
    }

    @Test
    void job11_aChestBreaksOnlyEmptyAndForItsOwner() throws Exception {
        start();
        // Neither alice nor bob is an operator.
        run("join alice", "join bob", "additem alice " + CHEST + " 1", "place alice " + CHEST + " 4 64 4", "wait 250");
        deposit("alice", "4 64 4", "Rock_Gem_Ruby", 10);
        String full = run("break alice 4 64 4");
        assertTrue(full.contains("[MegaChest] Empty the chest before breaking it (1 stacks remain).") && full.contains("break cancelled"), full);
        // bob is refused even though the chest is full.
        assertTrue(run("break bob 4 64 4").contains("break cancelled"));
        // Takes all 10 rubies at once (left-click takes up to 100), leaving the chest empty.
        run("use alice 4 64 4", "click alice #SlotGrid[0] #SlotButton", "close alice");
        String broken = run("break alice 4 64 4", "block 4 64 4", "inv alice");
        assertTrue(broken.contains("[alice] [MegaChest] Broken.") && broken.contains("block 4 64 4: empty")
                   && broken.contains(CHEST + " x1"), broken);
        // The chest's file is deleted as well.
        assertEquals(List.of(), files("chests"));
    }

    @Test
    void job12_onlyOwnersAndOperatorsDamageAChest() throws Exception {
        start();
        run("join alice", "join bob", "join carol op", "additem alice " + CHEST + " 1", "place alice " + CHEST + " 6 64 6", "wait 250");
        assertTrue(run("hit bob 6 64 6").contains("hit cancelled"));
        // The exact match proves neither hit prints anything else.
        assertTrue(run("hit alice 6 64 6", "hit carol 6 64 6").equals("hit not cancelled\nhit not cancelled\n"));
    }

    @Test
    void job13_craftingSwitchCancelsBothChestItems() throws Exception {
        start();
        run("join alice");
        // Crafting works with the default config.
        assertTrue(run("craft alice " + CHEST).contains("alice crafted " + CHEST));
        // Only written to disk; the restart that follows is what makes the plugin read it.
        write("config.json", "{\"craftingEnabled\": false}");
        restart();
        run("join alice");
        for (String item : List.of(CHEST, NETWORK)) {
            String out = run("craft alice " + item);
            assertTrue(out.contains("[alice] Crafting Mega Chests is disabled.") && out.contains("craft cancelled"), out);
        }
        // Other items still craft while the switch is off.
        assertTrue(run("craft alice Rock_Gem_Ruby").contains("alice crafted Rock_Gem_Ruby"));
    }

    @Test
    void job14_commandsPrintHelpGiveAndReload() throws Exception {
        start();
        run("join alice op");
        String help = run("cmd alice /megachest");
        assertTrue(help.contains("[alice] /megachest give [player]") && help.contains("[alice] /megachest givenet [player]")
                   && help.contains("[alice] /megachest reload") && help.contains("Slots per page: 108   Pages: 10   Crafting: enabled"), help);
        // 4500 Junk leaves no free slot, so the give below has nowhere to go.
        run("additem alice Junk 4500");
        assertTrue(run("cmd alice /megachest give").contains("[alice] Inventory full."));
        run("join carol op");
        // The named target is ignored and carol receives the chest.
        assertTrue(run("cmd carol /megachest give bob").contains("Gave 1x Mega Chest (note: target arg ignored - giving to yourself)."));
        assertTrue(run("cmd carol /megachest givenet").contains("[carol] Gave 1x Network Chest."));
        String inv = run("inv carol");
        // The first give lands in hotbar[0], the second in hotbar[1].
        assertTrue(inv.contains("hotbar[0] " + CHEST + " x1") && inv.contains("hotbar[1] " + NETWORK + " x1"), inv);
        write("config.json", "{\"slotsPerPage\": 54, \"pages\": 3, \"craftingEnabled\": false}");
        // Reload applies the file without a restart and prints the values it read.
        assertTrue(run("cmd alice /megachest reload").contains("[MegaChest] Config reloaded. slotsPerPage=54, pages=3, craftingEnabled=false"));
    }

    @Test
    void job15_chestsAndPoolsComeBackAfterARestart() throws Exception {
        start();
        run("join alice");
        run("additem alice " + CHEST + " 1", "additem alice " + NETWORK + " 1",
            "place alice " + CHEST + " 7 64 7", "place alice " + NETWORK + " 8 64 8", "wait 250");
        deposit("alice", "7 64 7", "Rock_Gem_Ruby", 20);
        // The first click opens the deposit page; the storage button then moves the gold from
        // storage.
        run("additem alice Ingredient_Bar_Gold 30", "use alice 8 64 8", "click alice #DepositAllButton",
            "click alice #DepositStorageButton", "close alice");
        // A non-ASCII owner name checks that names survive saving and loading.
        run("join Zoë", "additem Zoë " + CHEST + " 1", "place Zoë " + CHEST + " 9 64 9", "wait 250");
        restart();
        run("join alice");
        assertTrue(run("join Zoë", "use Zoë 9 64 9", "screen Zoë").contains("Mega Chest of Zoë  -"));
        assertTrue(run("use alice 7 64 7", "screen alice").contains("#SlotGrid[0] #ItemQuantity.Text = 20"));
        assertTrue(run("use alice 8 64 8", "screen alice").contains("#SlotGrid[0] #ItemSlot.ItemId = Ingredient_Bar_Gold"));
        // The pool still lists one position and holds gold, so breaking its only block is refused.
        assertTrue(run("break alice 8 64 8").contains("This is your last network chest"));
    }

    @Test
    void job16_upkeepReappliesDecoMarksAndDropsUnconfirmedPlacements() throws Exception {
        // The deadlines below are measured from before start(), so they bound the time since the
        // plugin loaded.
        long started = System.currentTimeMillis();
        start();
        run("join alice op");
        placeWithGive("alice", CHEST, "700 64 700");
        // Placing again at a known chest sets a fresh block, without the mark, whose placement is never confirmed.
        placeWithGive("alice", CHEST, "700 64 700");
        // No "(deco)" follows, since the fresh block lacks the mark.
        assertEquals("block 700 64 700: " + CHEST + "\n", run("block 700 64 700"));
        // pendingPlaces is private, so it is read through reflection on the running instance.
        Field field = FenmenexMegaChest.class.getDeclaredField("pendingPlaces");
        field.setAccessible(true);
        Map<?, ? extends List<?>> pending = (Map<?, ? extends List<?>>) field.get(FenmenexMegaChest.getInstance());
        // Exactly one placement waits for confirmation: the second one.
        assertEquals(1, pending.values().stream().mapToInt(List::size).sum());
        // By 5.5 seconds after start the upkeep must have marked the block again.
        Thread.sleep(Math.max(0, started + 5_500 - System.currentTimeMillis()));
        assertTrue(run("block 700 64 700").contains("(deco)"));
        // By 32 seconds the unconfirmed placement must have been dropped.
        Thread.sleep(Math.max(0, started + 32_000 - System.currentTimeMillis()));
        assertEquals(0, pending.values().stream().mapToInt(List::size).sum());
    }

    /* ---------- The rules the jobs rest on ---------- */

    @Test
    void quantitiesAreCompactInEveryBand() throws Exception {
        // One quantity from each display band, up to the int maximum.
        int[] quantities = {1, 9512, 10000, 999999, 3_500_000, 25_000_000, 1_200_000_000, Integer.MAX_VALUE};
        StringBuilder items = new StringBuilder();
        // Each slot gets its own id, Rock_0 to Rock_7, so no two stacks merge.
        for (int i = 0; i < quantities.length; i++) items.append(i == 0 ? "" : ",").append(item(i, "Rock_" + i, quantities[i]));
        writeChest("c1.json", items.toString());
        start();
        String screen = run("join alice op", "use alice 5 64 5", "screen alice");
        // 10000 gives 10K, 999999 gives 999K (cut, not 1M), 3500000 gives 3.5M, and 2147483647
        // gives 2.1B.
        String[] shown = {null, "9512", "10K", "999K", "3.5M", "25M", "1.2B", "2.1B"};
        assertFalse(screen.contains("#SlotGrid[0] #ItemQuantity.Text"), screen);
        for (int i = 1; i < shown.length; i++) {
            // The trailing newline makes the match exact, so "25M" cannot also match a longer
            // value that starts with it.
            assertTrue(screen.contains("#SlotGrid[" + i + "] #ItemQuantity.Text = " + shown[i] + "\n"), shown[i] + " in " + screen);
        }
    }

    @Test
    void searchMatchesShortNamesWithSpacesAndRawIds() throws Exception {
        writeChest("c1.json", item(0, "Ingredient_Life_Essence_Concentrated", 2) + "," + item(1, "Rock_Gem_Ruby", 1)
                   + "," + item(2, "Plant_Crop_Cactus_Item", 4));
        start();
        run("join alice op", "use alice 5 64 5");
        // Words separated by spaces match the underscored parts of the id.
        String shortName = run("type alice #SearchInput life essence", "screen alice");
        assertTrue(shortName.contains("#SlotGrid[0] #ItemSlot.ItemId = Ingredient_Life_Essence_Concentrated")
                   && shortName.contains("#SlotGrid: 1 documents"), shortName);
        // Part of the raw id, underscore included, also matches.
        String rawId = run("type alice #SearchInput gem_ruby", "screen alice");
        assertTrue(rawId.contains("#SlotGrid[0] #ItemSlot.ItemId = Rock_Gem_Ruby") && rawId.contains("#SlotGrid: 1 documents"), rawId);
        // "Plant_Crop_" goes before "Plant_": the short name is "cactus", not "crop cactus".
        assertTrue(run("type alice #SearchInput crop cactus", "screen alice").contains("#SlotGrid: 0 documents"));
    }

    @Test
    void stacksKeepDurabilityApartSpillOverTheCapAndLeaveWhatAFullChestRefuses() throws Exception {
        start();
        run("join alice op");
        placeWithGive("alice", CHEST, "9 64 9");
        // additem with two more numbers gives durability and max durability: two pickaxes at
        // 45/150 and one at 90/150.
        run("additem alice Junk 900", "additem alice Tool_Pickaxe_Iron 2 45 150", "additem alice Tool_Pickaxe_Iron 1 90 150",
            "use alice 9 64 9", "click alice #DepositAllButton", "click alice #DepositStorageButton");
        Path chest = files("chests").get(0);
        // Equal ids with different durability stay in separate stacks.
        assertEquals("{0=Tool_Pickaxe_Iron x2, 1=Tool_Pickaxe_Iron x1}", items(chest));
        // The chest now has only four slots, each capped at 120.
        write("config.json", "{\"slotsPerPage\": 4, \"pages\": 1, \"maxStackPerSlot\": 120}");
        // 400 rubies land in storage as four stacks of 100, per the note below.
        run("cmd alice /megachest reload", "additem alice Rock_Gem_Ruby 400", "click alice #DepositStorageButton");
        assertEquals("{0=Tool_Pickaxe_Iron x2, 1=Tool_Pickaxe_Iron x1, 2=Rock_Gem_Ruby x120, 3=Rock_Gem_Ruby x120}", items(chest));
        // 100 + 100 + 100 + 100 into two slots of 120: the third stack leaves 60, the fourth stays whole.
        String inv = run("inv alice");
        assertTrue(inv.contains("storage[2] Rock_Gem_Ruby x60") && inv.contains("storage[3] Rock_Gem_Ruby x100"), inv);
        // With all four slots full, nothing more goes in.
        assertTrue(run("click alice #DepositStorageButton").contains("Nothing to deposit (or chest full)."));
    }

    @Test
    void configValuesOfZeroOrBelowAndUnparsableConfigsFallBackToDefaults() throws Exception {
        // Values of zero or below are replaced by defaults, while the valid craftingEnabled false
        // is kept and written back.
        write("config.json", "{\"slotsPerPage\": 0, \"pages\": -2, \"maxStackPerSlot\": -5, \"craftingEnabled\": false}");
        start();
        String config = Files.readString(DIR.resolve("config.json"));
        assertTrue(config.contains("\"slotsPerPage\": 108") && config.contains("\"pages\": 10")
                   && config.contains("\"maxStackPerSlot\": 999999") && config.contains("\"craftingEnabled\": false"), config);
        // A file that does not parse is replaced as a whole, so craftingEnabled returns to true
        // and the comment keys come back.
        write("config.json", "{ this is not json");
        restart();
        config = Files.readString(DIR.resolve("config.json"));
        assertTrue(config.contains("\"craftingEnabled\": true") && config.contains("\"_comment_pages\""), config);
    }

    @Test
    void aCorruptChestFileIsRecoveredFromItsTempFile() throws Exception {
        // The main file cannot be parsed, but its .tmp holds a valid chest.
        write("chests/c1.json", "{ corrupt");
        writeChest("c1.json.tmp", item(0, "Rock_Gem_Ruby", 42));
        start();
        assertTrue(run("join alice op", "use alice 5 64 5", "screen alice").contains("#SlotGrid[0] #ItemQuantity.Text = 42"));
        // Only c1.json remains, so the .tmp file is gone after recovery.
        assertEquals(List.of(DIR.resolve("chests/c1.json")), files("chests"));
        assertEquals("{0=Rock_Gem_Ruby x42}", items(DIR.resolve("chests/c1.json")));
    }

    @Test
    void aLegacyPoolIdIsMigrated() throws Exception {
        // A pool written with the colon form "net:u1" as its id and file name.
        write("network/net:u1.json", "{\"id\":\"net:u1\",\"ownerUuid\":\"u1\",\"ownerName\":\"alice\",\"positions\":"
              + "[{\"worldName\":\"default\",\"x\":3,\"y\":64,\"z\":3}],\"items\":{" + item(0, "Rock_Gem_Ruby", 8) + "}}");
        start();
        // The file is renamed on start to the underscore form.
        assertEquals(List.of(DIR.resolve("network/net_u1.json")), files("network"));
        assertTrue(run("join alice op", "use alice 3 64 3", "screen alice").contains("#SlotGrid[0] #ItemQuantity.Text = 8"));
        restart();
        // After the restart's save, the id inside the file uses the new form too.
        assertEquals("net_u1", json(DIR.resolve("network/net_u1.json")).get("id").getAsString());
    }

    @Test
    void operatorsAlwaysOpenAndOwnerOnlyOffOpensForAnyone() throws Exception {
        start();
        run("join alice", "join bob", "join carol op", "additem alice " + CHEST + " 1", "place alice " + CHEST + " 3 64 3", "wait 250");
        assertTrue(run("use carol 3 64 3", "screen carol").contains("carol's page MegaChestPage"));
        // While ownerOnly keeps its default, a non-owner who is not an operator is refused.
        assertTrue(run("use bob 3 64 3").contains("This chest belongs to alice."));
        write("config.json", "{\"ownerOnly\": false}");
        // Reloaded by carol, since reload is operator-only.
        run("cmd carol /megachest reload");
        assertTrue(run("use bob 3 64 3", "screen bob").contains("bob's page MegaChestPage"));
    }

    @Test
    void networkBlocksLeaveThePoolButTheLastOneStaysWhileItHoldsItems() throws Exception {
        start();
        // alice is not an operator; both blocks join her one pool.
        run("join alice", "join bob", "additem alice " + NETWORK + " 2",
            "place alice " + NETWORK + " 1 64 1", "place alice " + NETWORK + " 2 64 2", "wait 250");
        deposit("alice", "1 64 1", "Rock_Gem_Ruby", 10);
        assertTrue(run("break bob 2 64 2").contains("[bob] This chest belongs to alice."));
        String left = run("break alice 2 64 2", "inv alice");
        // The broken block's item goes back to alice.
        assertTrue(left.contains("[alice] [Network Chest] Broken.") && left.contains(NETWORK + " x1"), left);
        Path pool = files("network").get(0);
        // The broken block's position leaves the pool.
        assertEquals(1, json(pool).getAsJsonArray("positions").size());
        String last = run("break alice 1 64 1");
        assertTrue(last.contains("This is your last network chest.") && last.contains("break cancelled"), last);
        // Takes the 10 rubies, emptying the pool.
        run("use alice 1 64 1", "click alice #SlotGrid[0] #SlotButton", "close alice");
        assertTrue(run("break alice 1 64 1").contains("[Network Chest] Broken."));
        // Breaking the last block deletes the pool file.
        assertEquals(List.of(), files("network"));
    }

    @Test
    void adminCommandsRefuseNonOperators() throws Exception {
        start();
        String out = run("join bob", "cmd bob /megachest give", "cmd bob /megachest givenet bob", "cmd bob /megachest reload", "inv bob");
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the refusals: 3.
        assertEquals(3, out.split("\\[bob] Operators only\\.", -1).length - 1, out);
        // No "hotbar[" line means neither give put anything in bob's inventory.
        assertFalse(out.contains("hotbar["), out);
    }
}
