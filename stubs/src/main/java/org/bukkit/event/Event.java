// Stand-in for the Bukkit API: an event; the ones the server acts on can be cancelled by a handler.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
