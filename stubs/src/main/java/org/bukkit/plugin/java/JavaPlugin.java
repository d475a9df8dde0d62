// Stand-in for the Bukkit API's JavaPlugin; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A plug-in's main class, which the server creates from plugin.yml.
 */
public abstract class JavaPlugin {
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private Server server;
	private File dataFolder;
	private Logger logger;
	private FileConfiguration config;

	/**
	 * Called by the server before onEnable, with the commands from plugin.yml.
	 */
	public final void init(Server server, String name, File dataFolder, Map<String, Map<String, Object>> commands) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.logger = server.createLogger(name);
		if(commands != null) {
			for(Map.Entry<String, Map<String, Object>> command: commands.entrySet()) {
				this.commands.put(command.getKey(), new Command(command.getKey(), (String)command.getValue().get("usage")));
			}
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	public Server getServer() {
		return server;
	}

	/**
	 * The command from plugin.yml, or null for a name it lacks.
	 */
	public Command getCommand(String name) {
		return commands.get(name);
	}

	/**
	 * Copies config.yml out of the jar when the data folder has none.
	 */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if(file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		try(InputStream in = getClass().getResourceAsStream("/config.yml")) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The data folder's config.yml, read on first use.
	 */
	public FileConfiguration getConfig() {
		if(config == null) {
			reloadConfig();
		}
		return config;
	}

	/**
	 * Reads the data folder's config.yml again.
	 */
	public void reloadConfig() {
		// Unlike Bukkit, this does not set the jar's config.yml as defaults, so keys missing from
		// the file read as unset.
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
	}
}
