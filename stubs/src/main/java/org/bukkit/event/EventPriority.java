// Stand-in for the Bukkit API's EventPriority; not the real API.
package org.bukkit.event;

/**
 * The order in which handlers are called, first to last.
 */
public enum EventPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
