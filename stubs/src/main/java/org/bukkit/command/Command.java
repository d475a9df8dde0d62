// Stand-in for the Bukkit API's plug-in command, as plugin.yml declares it; not the real API.
package org.bukkit.command;

/**
 * A command from plugin.yml and the executor that the plug-in sets for it.
 */
public class Command {
	private final String name;
	private final String usage;
	private CommandExecutor executor;

	public Command(String name, String usage) {
		this.name = name;
		this.usage = usage;
	}

	public String getName() {
		return name;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Runs the executor, and sends the usage when it returns false.
	 */
	public void execute(CommandSender sender, String label, String[] args) {
		// No permission check, unlike Bukkit's PluginCommand.
		if(!executor.onCommand(sender, this, label, args)) {
			sender.sendMessage(usage.replace("<command>", label));
		}
	}
}
