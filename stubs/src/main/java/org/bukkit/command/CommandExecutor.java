// Stand-in for the Bukkit API's CommandExecutor; not the real API.
package org.bukkit.command;

/**
 * Runs a plug-in's command.
 */
public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
