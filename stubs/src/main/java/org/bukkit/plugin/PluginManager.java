// Stand-in for the Bukkit API's PluginManager; not the real API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Delivers events to the @EventHandler methods of registered listeners.
 */
public class PluginManager {
	private final List<Handler> handlers = new ArrayList<Handler>();

	/**
	 * A listener method with the plug-in that registered it.
	 */
	private static class Handler {
		final JavaPlugin plugin;
		final Listener listener;
		final Method method;
		final EventHandler info;

		Handler(JavaPlugin plugin, Listener listener, Method method) {
			this.plugin = plugin;
			this.listener = listener;
			this.method = method;
			this.info = method.getAnnotation(EventHandler.class);
		}
	}

	public synchronized void registerEvents(Listener listener, JavaPlugin plugin) {
		for(Method method: listener.getClass().getMethods()) {
			if(method.isAnnotationPresent(EventHandler.class)) {
				handlers.add(new Handler(plugin, listener, method));
			}
		}
		// A stable sort: LOWEST to MONITOR, in registration order within one priority.
		handlers.sort(Comparator.comparing((Handler handler) -> handler.info.priority()));
	}

	/**
	 * Drops the listeners of a plug-in that is disabled.
	 */
	public synchronized void unregisterAll(JavaPlugin plugin) {
		handlers.removeIf(handler -> handler.plugin == plugin);
	}

	/**
	 * Calls each handler that takes this event, skipping ignoreCancelled ones once it is cancelled.
	 */
	public void callEvent(PlayerEvent event) {
		List<Handler> current;
		synchronized(this) {
			current = new ArrayList<Handler>(handlers);
		}
		for(Handler handler: current) {
			if(handler.method.getParameterTypes()[0].isInstance(event) && !(handler.info.ignoreCancelled() && event.isCancelled())) {
				try {
					handler.method.invoke(handler.listener, event);
				} catch (ReflectiveOperationException e) {
					// A handler's exception ends the call here, so later handlers do not run;
					// Bukkit logs it and calls the rest.
					throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
				}
			}
		}
	}
}
