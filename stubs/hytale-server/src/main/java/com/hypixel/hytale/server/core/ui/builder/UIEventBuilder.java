// Stand-in for the Hytale server: the UI event bindings that a page sends to the client.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

public class UIEventBuilder {
    public record Binding(CustomUIEventBindingType type, String selector, EventData data) {}

    private final List<Binding> bindings = new ArrayList<>();

    /** The console runs one action at a time, so locking the interface while the server answers changes nothing. */
    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data));
    }

    public List<Binding> getBindings() { return bindings; }
}
