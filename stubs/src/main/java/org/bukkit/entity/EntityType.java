// Stand-in for the Bukkit API's EntityType; not the real API.
package org.bukkit.entity;

/**
 * The kinds of entity; the stand-in world holds players only.
 */
public enum EntityType {
	PLAYER
}
