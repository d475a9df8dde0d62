// Stand-in for the Bukkit API's Entity; not the real API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * Something at a position in the world.
 */
public abstract class Entity {
	/**
	 * The position, set by the stand-in server.
	 */
	public double x, y, z;

	public abstract EntityType getType();

	/**
	 * The online players in the box that reaches x, y and z blocks from this entity, not itself.
	 */
	public List<Entity> getNearbyEntities(double x, double y, double z) {
		List<Entity> near = new ArrayList<Entity>();
		for(Player other: Bukkit.getOnlinePlayers()) {
			if(other != this && Math.abs(other.x - this.x) <= x && Math.abs(other.y - this.y) <= y && Math.abs(other.z - this.z) <= z) {
				near.add(other);
			}
		}
		return near;
	}
}
