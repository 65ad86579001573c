// Stand-in for the Hytale server: a connected player's identity and chat.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * sendMessage only prints the text after the bracketed username to a stream; the server sends the
 * message to the player's client.
 */
public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final String username;
    private final UUID uuid;
    private final PrintStream chat;

    /** The UUID follows from the name, so a player keeps it across restarts. */
    public PlayerRef(String username, PrintStream chat) {
        this.username = username;
        this.uuid = UUID.nameUUIDFromBytes(("player:" + username).getBytes(StandardCharsets.UTF_8));
        this.chat = chat;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public void sendMessage(Message message) { chat.println("[" + username + "] " + message.getText()); }

    public boolean hasPermission(String permission) { return PermissionsModule.get().hasPermission(uuid, permission); }
}
