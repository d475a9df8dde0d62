/*
 * Bootstraps the plugin. It makes sure messages.yml exists in the data folder, writes any missing
 * default templates into it, and copies every top-level key into the static messageData map that
 * the listeners and the command read their text from. It then loads the settings through
 * AntiSpamConfig and binds the three area commands to one NearCommand. The login limiter is
 * registered only for a positive per-IP limit, and the captcha and spam listeners only when spam
 * detection is enabled.
 */
package me.calvolor.antispam;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class AntiSpam extends JavaPlugin {
	private AntiSpamConfig config;
	/**
	 * Maps each message key to its raw template, still holding & colour codes and placeholders
	 * such as {captcha}, {tries} or {player}. Callers substitute and translate these at send time.
	 * It is filled once here, so later edits to messages.yml are not seen until the plugin is
	 * enabled again.
	 */
	public static HashMap<String, String> messageData = new HashMap<String, String>();
	
	public void onEnable () {
		File f = new File(this.getDataFolder() + File.separator + "messages.yml");
		if(!f.exists()) {
			try {
				getDataFolder().mkdirs();
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Each call reloads the file and writes only when the key is absent, so values an owner
		// has already changed are kept.
		setMessage("captcha", "&c&lERROR\n&cYour chat message was blocked because it looked like spam!\n&cYou have been temporarily muted. Please type out the following\n&ctext into chat to verify that you are human: &c&n{captcha}");
		setMessage("failedcaptcha", "&c&lERROR\n&cWhat you entered was incorrect\nYou have &n{tries}&c tries left.\n&cPlease type out the following text into chat to verify that you are human: &c&n{captcha}");
		setMessage("completecaptcha", "&aThank you for proving that you are not a spammer. You have been unmuted.");
		setMessage("mutemessage", "&c&lERROR\n&cSorry, that is incorrect. You have been permanently muted as a spammer.\n&cIf you are not a spammer and are a real human, please appeal your mute on\n&cour website. We apologize for any inconvenience.");
		setMessage("no-range", "&cNo players are within that range");
		setMessage("player-only", "&cOnly players can run this command");
		setMessage("invalid-number", "&cThe number you entered is invalid");
		setMessage("mutecommand", "mute {player} 10");
		setMessage("bancommand", "ban {player}");
		setMessage("kickcommand", "kick {player} Kicked by an Admin");
		
		//Set all values into global hashmap
		FileConfiguration config = YamlConfiguration.loadConfiguration(f);
		// The empty path gives the root section, and getKeys(false) yields only top-level keys,
		// matching the flat layout written above. Loading after the setMessage calls guarantees
		// the defaults are present.
		for(String message: config.getConfigurationSection("").getKeys(false)) {
			messageData.put(message, config.getString(message));
		}
		
		this.config = new AntiSpamConfig(this);
		NearCommand nearHandler = new NearCommand(this);
		getCommand("mutenear").setExecutor(nearHandler);
		getCommand("kicknear").setExecutor(nearHandler);
		getCommand("bannear").setExecutor(nearHandler);
		PluginManager pm = getServer().getPluginManager();
		
		if(this.config.getMaxLoginsPerIp() > 0) {
			pm.registerEvents(new IpLoginLimiter(this.config.getMaxLoginsPerIp()), this);
		}
		
		if(this.config.isSpamDetectionEnabled()) {
			// The same CaptchaRequester is both registered as a listener and handed to
			// SpamMonitor, so captchas the monitor requests are answered through this listener's
			// chat and command handlers.
			CaptchaRequester captchas = new CaptchaRequester(this, this.config.getCaptchaLength(), this.config.getMaxCaptchaTries());
			SpamMonitor monitor = new SpamMonitor(this, captchas, this.config.getMaxLinkageSeconds(), this.config.getLinkagesForSpam(), this.config.getSpamFlagExpiry());
			pm.registerEvents(captchas, this);
			pm.registerEvents(monitor, this);
		}
		getLogger().info("has been enabled.");
	}
	
	public void onDisable() {
		getLogger().info("has been disabled.");
	}
	
	private void setMessage(String name, String message) {
		File f = new File(this.getDataFolder() + File.separator + "messages.yml");
		FileConfiguration config = YamlConfiguration.loadConfiguration(f);
		if(!config.isSet(name)) {
			config.set(name, message);
			try {
				config.save(f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
