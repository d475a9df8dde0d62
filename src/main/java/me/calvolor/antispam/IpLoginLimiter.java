/*
 * Counts online players per IP address string and refuses logins once an address already has
 * maxLoginsPerIp connections. Allowed logins raise the count, quits lower it, and the entry is
 * dropped when it falls below 1. The constructor seeds the counts from players already online, so
 * enabling mid-session starts with correct numbers, and it kicks any player beyond the limit.
 */
package me.calvolor.antispam;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * This class prevents too many players from logging on from the same IP address.
 */
public class IpLoginLimiter implements Listener {
	private static final String KICK_MESSAGE = "Sorry, too many players are currently connected from your IP address. Try logging off one of your (or your friends'/family's) other accounts!";
	private final int maxLoginsPerIp;
	/**
	 * Keyed by getHostAddress text. Only login, quit and construction touch it.
	 */
	private Map<String, MutableInteger> connections;
	
	public IpLoginLimiter(int maxLoginsPerIp) {
		this.maxLoginsPerIp = maxLoginsPerIp;
		connections = new HashMap<String, MutableInteger>();
		
		// Ensure players currently online don't exceed connections
		for(Player player: Bukkit.getOnlinePlayers()) {
			String ip = player.getAddress().getAddress().getHostAddress();
			MutableInteger numLogins = connections.get(ip);
			if(numLogins == null) {
				numLogins = new MutableInteger(1);
				connections.put(ip, numLogins);
			}
			else if(numLogins.intValue() < maxLoginsPerIp) {
				numLogins.increment();
			}
			else {
				player.kickPlayer(KICK_MESSAGE);
			}
		}
	}
	
	/**
	 * HIGHEST priority plus the ALLOWED check let other plugins decide first, so a login refused
	 * elsewhere is never counted. For example, with a limit of 2 and two accounts online from one
	 * address, a third is disallowed and the count stays at 2.
	 */
	@EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
	public void onPlayerLogin(PlayerLoginEvent event) {
		if(event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
			return;
		}
		String ip = event.getAddress().getHostAddress();
		MutableInteger numLogins = connections.get(ip);
		
		if(numLogins == null) {
			numLogins = new MutableInteger(1);
			connections.put(ip, numLogins);
		}
		else if(numLogins.intValue() < maxLoginsPerIp) {
			numLogins.increment();
		}
		else {
			event.disallow(PlayerLoginEvent.Result.KICK_OTHER, KICK_MESSAGE);
		}
	}
	
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		String ip = event.getPlayer().getAddress().getAddress().getHostAddress();
		MutableInteger numLogins = connections.get(ip);
		if(numLogins == null) {
			return;
		}
		numLogins.decrement();
		if(numLogins.intValue() < 1) {
			connections.remove(ip);
		}
	}
}
