// Stand-in for the Bukkit API's Listener; not the real API.
package org.bukkit.event;

/**
 * An object whose @EventHandler methods receive events.
 */
public interface Listener {
}
