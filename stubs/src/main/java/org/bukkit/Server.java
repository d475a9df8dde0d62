// Stand-in for the Bukkit API's Server and for the server program itself: it loads plug-in jars,
// runs the scheduler and turns typed lines into players, chat and commands. Not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: its players, plug-ins, scheduler and console. Everything it shows goes to out.
 */
public class Server {
	private final File folder;
	private final PrintStream out;
	private final Logger logger;
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> online = new LinkedHashMap<String, Player>();
	private final List<File> jars = new ArrayList<File>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			print(message);
		}

		public String getName() {
			return "CONSOLE";
		}
	};

	/**
	 * A server whose plug-ins keep their files under folder/plugins.
	 */
	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		this.logger = createLogger("Server");
		Bukkit.server = this;
	}

	/**
	 * Loads each plug-in jar named, runs 20 ticks a second and reads lines from standard input
	 * until "stop" or its end.
	 */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		for(String jar: args) {
			server.load(new File(jar));
		}
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try(BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for(String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} catch (Exception e) {
				server.print("Input: " + e);
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		String line;
		while(!"stop".equals(line = lines.poll(50, TimeUnit.MILLISECONDS))) {
			if(line == null) {
				server.scheduler.tick();
				continue;
			}
			try {
				server.run(line);
			} catch (Exception e) {
				server.print("Could not run '" + line + "': " + e);
			}
		}
		server.disable();
		System.exit(0);
	}

	/**
	 * Loads a plug-in from a jar (or a folder of classes) through its plugin.yml, and enables it.
	 */
	@SuppressWarnings({"unchecked", "resource"})
	public void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
		Map<String, Object> description;
		try(InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String)description.get("name");
		JavaPlugin plugin = (JavaPlugin)loader.loadClass((String)description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, name, new File(folder, "plugins" + File.separator + name), (Map<String, Map<String, Object>>)description.get("commands"));
		jars.add(jar);
		plugins.add(plugin);
		plugin.onEnable();
	}

	/**
	 * Disables every plug-in: its listeners and tasks are dropped.
	 */
	public void disable() {
		for(JavaPlugin plugin: plugins) {
			plugin.onDisable();
			pluginManager.unregisterAll(plugin);
			scheduler.cancel(plugin);
		}
		plugins.clear();
	}

	/**
	 * Runs one typed line: join, op, tp, quit, chat, wait, reload, or a console command.
	 */
	public void run(String line) throws Exception {
		String[] words = line.trim().split(" +");
		Player player = words.length > 1 ? online.get(words[1]) : null;
		if(player == null && Arrays.asList("op", "tp", "quit", "chat").contains(words[0])) {
			print("No player " + words[1] + " is online");
			return;
		}
		switch(words[0]) {
		case "join":
			// Every player gets port 25565; a real connection carries the client's own port.
			Player joining = new Player(this, words[1], new InetSocketAddress(InetAddress.getByName(words[2]), 25565));
			teleport(joining, words, 3);
			PlayerLoginEvent login = new PlayerLoginEvent(joining);
			pluginManager.callEvent(login);
			if(login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
				print(joining.getName() + " could not log in: " + login.getKickMessage());
				return;
			}
			online.put(joining.getName(), joining);
			print(joining.getName() + " joined the game");
			pluginManager.callEvent(new PlayerJoinEvent(joining));
			break;
		case "op":
			player.setOp(true);
			break;
		case "tp":
			teleport(player, words, 2);
			break;
		case "quit":
			quit(player);
			break;
		case "chat":
			chat(player, line.split(" ", 3)[2]);
			break;
		case "wait":
			for(int i = Integer.parseInt(words[1]); i > 0; i--) {
				Thread.sleep(50);
				scheduler.tick();
			}
			break;
		case "reload":
			disable();
			for(File jar: new ArrayList<File>(jars)) {
				jars.remove(jar);
				load(jar);
			}
			break;
		default:
			dispatchCommand(console, line.trim());
		}
	}

	private void teleport(Player player, String[] words, int from) {
		player.x = Double.parseDouble(words[from]);
		player.y = Double.parseDouble(words[from + 1]);
		player.z = Double.parseDouble(words[from + 2]);
	}

	/**
	 * A player types text: a command when it starts with "/", else a chat line, fired off the
	 * main thread as on a real server.
	 */
	private void chat(Player player, String text) throws InterruptedException {
		if(text.startsWith("/")) {
			PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
			pluginManager.callEvent(event);
			if(!event.isCancelled()) {
				dispatchCommand(player, event.getMessage().substring(1));
			}
			return;
		}
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
		Thread chatThread = new Thread(() -> pluginManager.callEvent(event));
		chatThread.start();
		chatThread.join();
		if(!event.isCancelled()) {
			// Prints the message as typed; Bukkit applies the event's format and recipients.
			print("<" + player.getName() + "> " + event.getMessage());
		}
	}

	/**
	 * Takes a player off the server.
	 */
	public void quit(Player player) {
		online.remove(player.getName());
		print(player.getName() + " left the game");
		pluginManager.callEvent(new PlayerQuitEvent(player));
	}

	/**
	 * Runs a plug-in's command; any other command belongs to the server or to other plug-ins, and
	 * is printed, not carried out.
	 */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.split(" +");
		for(JavaPlugin plugin: plugins) {
			// Found by name only; Bukkit also resolves aliases and plugin-name prefixes.
			Command command = plugin.getCommand(words[0].toLowerCase());
			if(command != null) {
				command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
				return true;
			}
		}
		print(sender.getName() + " ran: " + line);
		return false;
	}

	/**
	 * Prints one line of the server's output.
	 */
	public void print(String line) {
		out.println(line);
	}

	/**
	 * A logger whose records print with name in brackets.
	 */
	public Logger createLogger(final String name) {
		Logger created = Logger.getAnonymousLogger();
		created.setUseParentHandlers(false);
		created.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print("[" + name + "] " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return created;
	}

	/**
	 * A fresh copy each call, unlike Bukkit's reused view of the online players.
	 */
	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<Player>(online.values());
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Logger getLogger() {
		return logger;
	}
}
