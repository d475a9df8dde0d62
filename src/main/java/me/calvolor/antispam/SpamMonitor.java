/*
 * Detects the same trimmed chat line repeated across all players. Lines are counted in an expiring
 * map, and once a count reaches linkagesForSpam the text moves to a flag map. That send, and every
 * later send of the flagged text while the flag lasts, is cancelled. Each sender of flagged text
 * is sent to CaptchaRequester only once per session through the captchad set; later hits just get
 * a refusal notice.
 */
package me.calvolor.antispam;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpiringMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This class monitors for repeat message submission. Message submissions that
 * are detected to be spam are stopped and a flag is set on them.
 */
public class SpamMonitor implements Listener {
	private final JavaPlugin plugin;
	private final CaptchaRequester captchas;
	private final int linkagesForSpam;
	/**
	 * Both maps use ACCESSED expiry, so every lookup or update restarts the entry's timer. Text
	 * repeated more often than the window keeps its count alive.
	 */
	private final ExpiringMap<String, MutableInteger> chat;
	private final ExpiringMap<String, Boolean> flags;
	private Set<UUID> captchad;
	
	public SpamMonitor(JavaPlugin plugin, CaptchaRequester captchas, int linkageSeconds, int linkagesForSpam, int flagExpirationSeconds) {
		if(linkageSeconds < 1) {
			linkageSeconds = 1;
		}
		if(linkagesForSpam < 1) {
			linkagesForSpam = 1;
		}
		if(flagExpirationSeconds < 1) {
			flagExpirationSeconds = 1;
		}
		this.plugin = plugin;
		this.captchas = captchas;
		this.linkagesForSpam = linkagesForSpam;
		chat = ExpiringMap.builder().expiration(linkageSeconds, TimeUnit.SECONDS).expirationPolicy(ExpiringMap.ExpirationPolicy.ACCESSED).build();
		flags = ExpiringMap.builder().expiration(flagExpirationSeconds, TimeUnit.SECONDS).expirationPolicy(ExpiringMap.ExpirationPolicy.ACCESSED).build();
		captchad = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
	}
	
	@EventHandler(ignoreCancelled = true)
	public synchronized void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
		Player player = event.getPlayer();
		
		if(player.isOp() || player.hasPermission("antispam.ignore")) {
			return;
		}
		
		String message = event.getMessage().trim();
		Boolean flagged = flags.get(message);
		if(flagged != null) {
			event.setCancelled(true);
			captchaPlayer(player);
		}
		else {
			MutableInteger times = chat.get(message);
			if(times == null) {
				times = new MutableInteger(1);
				chat.put(message, times);
			}
			else {
				times.increment();
			}
			// With linkagesForSpam 3 and a 5 second window, three sends of "hi", each within 5
			// seconds of the previous one, flag it on the third. That third send is cancelled.
			if(times.intValue() >= linkagesForSpam) {
				chat.remove(message);
				flags.put(message, true);
				event.setCancelled(true);
				captchaPlayer(player);
				plugin.getLogger().info("The chat message '" + message + "' has been flagged as spam.");
			}
		}
	}
	
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		captchad.remove(event.getPlayer().getUniqueId());
	}
	
	private void captchaPlayer(final Player player) {
		// Moved onto the main thread, since requireCaptcha is reached from an async chat thread.
		plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
			public void run() {
				// add returns false if the player was already captcha'd since joining, so only the
				// first flagged send starts a captcha.
				if(captchad.add(player.getUniqueId())) {
					captchas.requireCaptcha(player);
				}
				else {
					player.sendMessage(ChatColor.RED + "Sorry, that chat message has been temporarily flagged as spam. You cannot say that right now.");
				}
			}
		});
	}
}
