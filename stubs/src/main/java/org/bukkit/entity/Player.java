// Stand-in for the Bukkit API's Player; not the real API.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * A player connected from an address; what they are sent is printed.
 */
public class Player extends Entity implements CommandSender {
	private final Server server;
	private final String name;
	private final InetSocketAddress address;
	private boolean op;

	public Player(Server server, String name, InetSocketAddress address) {
		this.server = server;
		this.name = name;
		this.address = address;
	}

	@Override
	public EntityType getType() {
		return EntityType.PLAYER;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The same for a name on every login, as on a server in offline mode.
	 */
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	/**
	 * No plug-in declares permissions here, so only operators hold any.
	 */
	public boolean hasPermission(String permission) {
		return op;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[to " + name + "] " + message);
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	/**
	 * No PlayerKickEvent is fired, unlike on a real server.
	 */
	public void kickPlayer(String reason) {
		server.print(name + " was kicked: " + reason);
		server.quit(this);
	}
}
