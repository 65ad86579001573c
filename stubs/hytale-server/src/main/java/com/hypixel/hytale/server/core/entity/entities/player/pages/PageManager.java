// Stand-in for the Hytale server: a player's open custom page, and the screen that the client builds from it.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The screen applies a page's commands as the client does: documents come from the plugin's asset pack under
 * Common/UI/Custom/, "#Grid[i]" is the i-th document appended to #Grid since its last clear, and a missing
 * document or an element id that no loaded document declares is a UI error.
 */
public class PageManager {
    private static final Pattern DECLARED_ID = Pattern.compile("#(\\w+)\\s*\\{");
    private static final Pattern SELECTOR_PART = Pattern.compile("#(\\w+)(?:\\[(\\d+)])?(?:\\..+)?");

    private InteractiveCustomUIPage<?> page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private final Set<String> declaredIds = new HashSet<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, List<String>> grids = new LinkedHashMap<>();
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /** Builds the page and shows it in place of the current one, which gets no onDismiss. */
    public synchronized void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        if (this.page != null) this.page.manager = null;
        this.page = page;
        this.ref = ref;
        this.store = store;
        page.manager = this;
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder evt = new UIEventBuilder();
        page.build(ref, cmd, evt, store);
        apply(cmd, evt, true);
    }

    synchronized void update(InteractiveCustomUIPage<?> from, UICommandBuilder cmd, UIEventBuilder evt, boolean clear) {
        if (from == page) apply(cmd, evt, clear);
    }

    synchronized void closed(InteractiveCustomUIPage<?> from) {
        if (from != page) return;
        page.manager = null;
        page = null;
        reset();
    }

    public synchronized InteractiveCustomUIPage<?> getOpenPage() { return page; }

    /** The player closes the page. */
    public void dismiss() {
        InteractiveCustomUIPage<?> closing;
        synchronized (this) {
            closing = page;
            if (closing == null) return;
            closed(closing);
        }
        closing.onDismiss(ref, store);
    }

    /** The player sets an element's value, as typing into a field does. */
    public synchronized void setValue(String selector, String value) {
        if (check(selector)) values.put(selector, value);
    }

    /**
     * Fires the binding of that type on that element: its key/value pairs, with each "@" key carrying the current
     * value of the element that its value names, are decoded into the page's event object. False when none is bound.
     */
    public boolean fire(CustomUIEventBindingType type, String selector) {
        InteractiveCustomUIPage<?> target;
        Map<String, String> payload = new HashMap<>();
        synchronized (this) {
            UIEventBuilder.Binding found = null;
            for (UIEventBuilder.Binding b : bindings) {
                if (b.type() == type && b.selector().equals(selector)) found = b;
            }
            if (found == null || page == null) return false;
            for (Map.Entry<String, String> e : found.data().getValues().entrySet()) {
                payload.put(e.getKey(), e.getKey().startsWith("@") ? values.getOrDefault(e.getValue(), "") : e.getValue());
            }
            target = page;
        }
        target.dispatch(ref, store, payload);
        return true;
    }

    /** Each value set and not empty, then how many documents each grid holds. */
    public synchronized List<String> describe() {
        List<String> lines = new ArrayList<>();
        values.forEach((selector, value) -> { if (value != null && !value.isEmpty()) lines.add(selector + " = " + value); });
        grids.forEach((grid, docs) -> lines.add(grid + ": " + docs.size() + " documents"));
        return lines;
    }

    public synchronized List<String> takeErrors() {
        List<String> taken = new ArrayList<>(errors);
        errors.clear();
        return taken;
    }

    private void reset() {
        declaredIds.clear();
        values.clear();
        grids.clear();
        bindings.clear();
    }

    private void apply(UICommandBuilder cmd, UIEventBuilder evt, boolean clear) {
        if (clear) reset();
        for (UICommandBuilder.Command c : cmd.getCommands()) {
            switch (c.op()) {
                case APPEND -> {
                    boolean loaded = load(c.value());
                    if (c.selector() != null && loaded && check(c.selector())) {
                        grids.computeIfAbsent(c.selector(), k -> new ArrayList<>()).add(c.value());
                    }
                }
                case SET -> { if (check(c.selector())) values.put(c.selector(), c.value()); }
                case CLEAR -> {
                    if (check(c.selector())) {
                        grids.put(c.selector(), new ArrayList<>());
                        String inside = c.selector() + "[";
                        values.keySet().removeIf(s -> s.startsWith(inside));
                        bindings.removeIf(b -> b.selector().startsWith(inside));
                    }
                }
            }
        }
        for (UIEventBuilder.Binding b : evt.getBindings()) {
            if (check(b.selector())) bindings.add(b);
        }
    }

    private boolean load(String document) {
        URL url = page.getClass().getClassLoader().getResource("Common/UI/Custom/" + document);
        if (url == null) {
            errors.add("missing document " + document);
            return false;
        }
        try (InputStream in = url.openStream()) {
            Matcher m = DECLARED_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) declaredIds.add(m.group(1));
            return true;
        } catch (IOException e) {
            errors.add("unreadable document " + document);
            return false;
        }
    }

    private boolean check(String selector) {
        String path = "";
        for (String part : selector.trim().split("\\s+")) {
            Matcher m = SELECTOR_PART.matcher(part);
            if (!m.matches()) return error("bad selector '" + selector + "'");
            if (!declaredIds.contains(m.group(1))) return error("no element #" + m.group(1) + " in '" + selector + "'");
            path = path.isEmpty() ? "#" + m.group(1) : path + " #" + m.group(1);
            if (m.group(2) != null) {
                int index = Integer.parseInt(m.group(2));
                List<String> docs = grids.get(path);
                if (docs == null || index >= docs.size()) return error("no document " + index + " in " + path + " for '" + selector + "'");
                path += "[" + index + "]";
            }
        }
        return true;
    }

    private boolean error(String text) {
        errors.add(text);
        return false;
    }
}
