// Stand-in for the Hytale server: the permissions that players hold; "*" (operators) holds every permission.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static volatile PermissionsModule instance = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return instance; }

    public static PermissionsModule start() {
        instance = new PermissionsModule();
        return instance;
    }

    public void grant(UUID uuid, String permission) {
        granted.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> held = granted.get(uuid);
        return held != null && (held.contains(permission) || held.contains("*"));
    }
}
