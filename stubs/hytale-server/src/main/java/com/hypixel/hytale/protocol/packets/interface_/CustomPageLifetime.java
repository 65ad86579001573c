// Stand-in for the Hytale server: how a custom page may be left; CanDismiss lets the player close it.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss
}
