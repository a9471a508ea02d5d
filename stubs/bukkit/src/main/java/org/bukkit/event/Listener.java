package org.bukkit.event;

/**
 * Stand-in of Bukkit's Listener: its {@link EventHandler} methods receive the events.
 */
public interface Listener {
}
