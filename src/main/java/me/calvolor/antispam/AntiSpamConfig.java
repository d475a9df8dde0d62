/*
 * Reads the plugin settings from config.yml into fields at construction and again on reload(), and
 * exposes them through plain getters. The values are snapshots, so file edits are not seen until
 * reload runs.
 */
package me.calvolor.antispam;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This class provides access to the configuration for the AntiSpam plugin.
 */
public class AntiSpamConfig {
	private final JavaPlugin plugin;
	private int maxLoginsPerIp;
	private boolean spamDetectionEnabled;
	private int maxLinkageSeconds;
	private int linkagesForSpam;
	private int spamFlagExpiration;
	private int captchaLength;
	private int maxCaptchaTries;
	private String playersOnly;
	
	public AntiSpamConfig(JavaPlugin plugin) {
		this.plugin = plugin;
		load();
	}
	
	/**
	 * Reads the configuration values again.
	 */
	public void reload() {
		plugin.reloadConfig();
		load();
	}
	
	private void load() {
		// saveDefaultConfig writes the bundled config only when no file exists yet, so the reads
		// below find every key on first start.
		plugin.saveDefaultConfig();
		FileConfiguration config = plugin.getConfig();
		// A missing key reads as 0, which the main class treats as no per-IP limit.
		maxLoginsPerIp = config.getInt("max-logins-per-ip");
		
		// The spam-detection and captchas sections must both exist: getConfigurationSection
		// returns null for an absent section, and the reads below would then throw.
		ConfigurationSection spamSec = config.getConfigurationSection("spam-detection");
		spamDetectionEnabled = spamSec.getBoolean("enabled");
		maxLinkageSeconds = spamSec.getInt("max-linkage-seconds");
		linkagesForSpam = spamSec.getInt("linkages-for-spam");
		spamFlagExpiration = spamSec.getInt("spam-flag-expiration");
		
		ConfigurationSection capSec = config.getConfigurationSection("captchas");
		captchaLength = capSec.getInt("captcha-length");
		maxCaptchaTries = capSec.getInt("max-tries");
	}

	public int getMaxLoginsPerIp() {
		return maxLoginsPerIp;
	}

	public boolean isSpamDetectionEnabled() {
		return spamDetectionEnabled;
	}

	public int getMaxLinkageSeconds() {
		return maxLinkageSeconds;
	}

	public int getLinkagesForSpam() {
		return linkagesForSpam;
	}

	public int getSpamFlagExpiry() {
		return spamFlagExpiration;
	}

	public int getCaptchaLength() {
		return captchaLength;
	}

	public int getMaxCaptchaTries() {
		return maxCaptchaTries;
	}
}
