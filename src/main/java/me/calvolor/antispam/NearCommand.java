/*
 * Handles mutenear, kicknear and bannear. A player gives a horizontal radius, and the matching
 * messageData template, with {player} swapped for an internal marker, is run from console once for
 * each other nearby player. Ops and holders of antispam.ignore are skipped. The sender sees each
 * affected name, or the no-range notice when none were hit.
 */
package me.calvolor.antispam;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This class executes commands to all nearby players.
 */
public class NearCommand implements CommandExecutor {
	/**
	 * Fixed vertical reach in blocks each way; the argument sets only the x and z reach.
	 */
	private static final double Y_RADIUS = 10;
	private static final String PLAYER_NAME_VAR = "%player%";
	private final JavaPlugin plugin;
	
	public NearCommand(JavaPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("player-only")));
			return true;
		}
		Player player = (Player)sender;
		// Any argument count other than one, or a command name matching none of the prefixes,
		// returns false, so Bukkit shows the usage text.
		if(args.length == 1) {
			double radius = 0;
			try {
				// Accepts anything parseDouble does, such as 5 or 7.5. Any parse failure sends
				// invalid-number instead.
				radius = Double.parseDouble(args[0]);
			}
			catch(Exception e) {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("invalid-number")));
				return true;
			}
			// Tests the registered command name, not the typed label, so aliases reach the same
			// branch.
			if(command.getName().startsWith("mute")) {
				runCommandOnNearbyPlayers(player, ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("mutecommand").replace("{player}", PLAYER_NAME_VAR)), "Muted", radius);
				return true;
			}
			else if(command.getName().startsWith("kick")) {
				runCommandOnNearbyPlayers (player, ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("kickcommand").replace("{player}", PLAYER_NAME_VAR)), "Kicked", radius);
				return true;
			}
			else if(command.getName().startsWith("ban")) {
				runCommandOnNearbyPlayers (player, ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("bancommand").replace("{player}", PLAYER_NAME_VAR)), "Banned", radius);
				return true;
			}
		}
		return false;
	}
	
	private void runCommandOnNearbyPlayers(Player sender, String command, String desc, double radius) {
		Server server = Bukkit.getServer();
		
		boolean affectedAny = false;
		// The arguments are half-extents, so a radius of 5 searches a 10 by 20 by 10 box centred
		// on the sender.
		for(Entity ent: sender.getNearbyEntities(radius, Y_RADIUS, radius)) {
			if(ent == null || ent.getType() != EntityType.PLAYER) {
				continue;
			}
			Player target = (Player)ent;
			if(sender.getUniqueId().equals(target.getUniqueId()) || target.isOp() || target.hasPermission("antispam.ignore")) {
				continue;
			}
			affectedAny = true;
			
			// Each replace builds a new string, so the template keeps the marker for the next
			// target.
			server.dispatchCommand(server.getConsoleSender(), command.replace(PLAYER_NAME_VAR, target.getName()));
			sender.sendMessage(ChatColor.GRAY + "[AntiSpam] " + desc + " player " + ChatColor.RED + target.getName());
			plugin.getServer().getLogger().info(desc + " player " + target.getName() + " because of " + sender.getName() + "'s area-of-effect command.");
		}
		
		if(!affectedAny){
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("no-range")));
		}
	}
}
