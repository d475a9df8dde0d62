/*
 * Holds captcha state for players that SpamMonitor has flagged. requireCaptcha stores a fresh
 * lowercase letter code and a zeroed try counter, both keyed by UUID, and sends the prompt. While
 * a code is stored, every chat line and command from that player is taken as an answer and
 * cancelled. A case-insensitive match clears both maps, a miss issues a new code, and reaching
 * maxTries runs the configured mute command from console. Quitting drops only the code, so the
 * counter survives and a new code is sent on rejoin.
 */
package me.calvolor.antispam;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.RandomStringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * This class requests that players verify that they are human via a captcha. It mutes players
 * until they successfully complete their captcha.
 */
public class CaptchaRequester implements Listener {
	private static final int MAX_RANDOM_SPACES = 10;
	private final JavaPlugin plugin;
	private final int captchaLength;
	private final int maxTries;
	/**
	 * Wrong answers since the captcha began. An entry lives from requireCaptcha until success or
	 * mute, including while the player is offline.
	 */
	private Map<UUID, MutableInteger> tries;
	private Map<UUID, String> lastCaptchas;
	
	public CaptchaRequester(JavaPlugin plugin, int captchaLength, int maxTries) {
		// Values below 1 are raised to 1, so a code always has a letter and a player always gets
		// at least one attempt.
		if(captchaLength < 1) {
			captchaLength = 1;
		}
		if(maxTries < 1) {
			maxTries = 1;
		}
		this.plugin = plugin;
		this.captchaLength = captchaLength;
		this.maxTries = maxTries;
		tries = new ConcurrentHashMap<UUID, MutableInteger>();
		lastCaptchas = new ConcurrentHashMap<UUID, String>();
	}
	
	/**
	 * Sends a captcha to the specified player and mutes them until they have successfully answered
	 * their captcha.
	 * 
	 * @param player The player to send a captcha to
	 */
	public void requireCaptcha(final Player player) {
		if(player == null) {
			return;
		}
		final String firstCaptcha = getCaptcha();
		lastCaptchas.put(player.getUniqueId(), firstCaptcha);
		// Resets the count even if the player was already mid-captcha.
		tries.put(player.getUniqueId(), new MutableInteger(0));
		player.sendMessage(ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("captcha").replace("{captcha}", firstCaptcha)));
		plugin.getLogger().info(player.getName() + " sent a message that looked like spam. They have been temporarily muted until they successfully answer a captcha question.");
	}
	
	@EventHandler
	public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
		String attempt = event.getMessage();
		if(checkCaptchaAttempt(event.getPlayer(), attempt)) {
			event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onPlayerCommandPreProcess(PlayerCommandPreprocessEvent event) {
		Player player = event.getPlayer();
		if(player == null) {
			return;
		}
		String attempt = event.getMessage();
		// Commands arrive with a leading slash. Stripping it lets an answer typed as "/abcde"
		// match just like plain chat.
		if(attempt.startsWith("/")) {
			attempt = attempt.substring(1);
		}
		if(checkCaptchaAttempt(player, attempt)) {
			event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		lastCaptchas.remove(event.getPlayer().getUniqueId());
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		final Player player = event.getPlayer();
		MutableInteger tried = tries.get(player.getUniqueId());
		// A leftover counter marks an unfinished captcha. For example, maxTries 3 with 1 miss
		// shows 2 tries left.
		if(tried != null) {
			final String newCaptcha = getCaptcha();
			final String triesLeft = (maxTries - tried.intValue()) + "";
			lastCaptchas.put(player.getUniqueId(), newCaptcha);
			plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable () {
				@Override
				public void run() {
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("failedcaptcha").replace("{captcha}", newCaptcha).replace("{tries}", triesLeft)));
				}
			}, 10L);
		}
	}
	
	/**
	 * Get a string with a random amount of spaces around it.
	 * @param aroundThis The string
	 * @return The string with random spaces around it
	 */
	private String randomizeSpacesAround(String aroundThis) {
		// nextInt(MAX_RANDOM_SPACES + 1) yields 0 to 10 spaces on each side.
		int spacesBefore = ThreadLocalRandom.current().nextInt(MAX_RANDOM_SPACES + 1);
		StringBuilder before = new StringBuilder(spacesBefore);
		for(int i = 0; i < spacesBefore; i++) {
			before.append(" ");
		}
		int spacesAfter = ThreadLocalRandom.current().nextInt(MAX_RANDOM_SPACES + 1);
		StringBuilder after = new StringBuilder(spacesAfter);
		for(int i = 0; i < spacesAfter; i++) {
			after.append(" ");
		}
		return before.toString() + aroundThis + after.toString();
	}
	
	/**
	 * Checks an attempt by a player and determines if this attempt puts them over the max tries.
	 * @param player The player to check
	 * @param attempt Their attempt
	 * @return Whether or not the attempt was part of a captcha question
	 */
	private boolean checkCaptchaAttempt(final Player player, String attempt) {
		String captcha = lastCaptchas.get(player.getUniqueId());
		if(captcha == null) {
			return false;
		}
		// Trimming lets stray surrounding spaces still match, and the case-insensitive compare
		// accepts capitals typed against the lowercase code.
		attempt = attempt.trim();
		if(captcha.equalsIgnoreCase(attempt)) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("completecaptcha")));
			lastCaptchas.remove(player.getUniqueId());
			tries.remove(player.getUniqueId());
			plugin.getLogger().info(player.getName() + " successfully answered their captcha question and was unmuted.");
		}
		else {
			// Never null here, because every path that stores a code also leaves a counter in
			// place.
			MutableInteger tried = tries.get(player.getUniqueId());
			tried.increment();
			// With maxTries 3, misses one and two get a new code showing 2 and then 1 tries left.
			// The third miss reaches 3 and mutes.
			if(tried.intValue() >= maxTries) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("mutemessage")));
				tries.remove(player.getUniqueId());
				lastCaptchas.remove(player.getUniqueId());
				// This timer task runs on the main thread, first after 1 tick and then every tick,
				// and counts down from 4. The console command therefore runs on the fourth run,
				// about 4 ticks after the failure, off the async chat thread, and the task then
				// cancels itself.
				new BukkitRunnable () {
					int ticks = 4;
					public void run() {
						ticks--;
						if(ticks == 0)
						{
							cancel();
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("mutecommand").replace("{player}", player.getName())));
						}
					}	
				}.runTaskTimer(plugin, 1L, 1L);
				plugin.getLogger().info("Muted " + player.getName() + " because they failed to answer their captcha question " + maxTries + " times in a row.");
			}
			else {
				String newCaptcha = getCaptcha();
				lastCaptchas.put(player.getUniqueId(), newCaptcha);
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', AntiSpam.messageData.get("failedcaptcha").replace("{captcha}", newCaptcha).replace("{tries}", (maxTries - tried.intValue()) + "")));
			}
		}
		// Returned for any attempt, right or wrong, so callers cancel it and the answer never
		// reaches chat or command handling.
		return true;
	}
	
	private String getCaptcha() {
		// randomAlphabetic mixes letter cases; lowering gives a uniform code.
		return RandomStringUtils.randomAlphabetic(captchaLength).toLowerCase();
	}
}
