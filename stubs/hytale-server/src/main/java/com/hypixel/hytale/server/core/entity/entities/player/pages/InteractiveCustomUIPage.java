// Stand-in for the Hytale server: a custom page whose UI events come back decoded into T.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> codec;
    volatile PageManager manager;

    /** Every page here may be closed by its player, the one lifetime the plugin uses. */
    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder evt, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {}

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {}

    protected void sendUpdate(UICommandBuilder cmd, UIEventBuilder evt, boolean clear) {
        PageManager m = manager;
        if (m != null) m.update(this, cmd, evt, clear);
    }

    /** Closed by the server: the page goes without onDismiss. */
    protected void close() {
        PageManager m = manager;
        if (m != null) m.closed(this);
    }

    void dispatch(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> payload) {
        handleDataEvent(ref, store, codec.decode(payload));
    }
}
