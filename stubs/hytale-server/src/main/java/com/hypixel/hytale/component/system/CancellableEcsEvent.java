// Stand-in for the Hytale server: an event that a system may cancel; the host reads it back.
package com.hypixel.hytale.component.system;

public abstract class CancellableEcsEvent {
    private volatile boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
