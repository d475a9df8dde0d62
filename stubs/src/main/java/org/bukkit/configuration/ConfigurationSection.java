// Stand-in for the Bukkit API's ConfigurationSection; not the real API.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The keys and values of one level of a YAML file; paths are single keys.
 */
public class ConfigurationSection {
	protected final Map<String, Object> values;

	public ConfigurationSection(Map<String, Object> values) {
		this.values = values == null ? new LinkedHashMap<String, Object>() : values;
	}

	public int getInt(String path) {
		Object value = values.get(path);
		return value instanceof Number ? ((Number)value).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	/**
	 * The section at path, this one for "", or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		if(path.isEmpty()) {
			return this;
		}
		Object value = values.get(path);
		return value instanceof Map ? new ConfigurationSection((Map<String, Object>)value) : null;
	}

	/**
	 * deep is ignored; Bukkit also lists nested keys when it is true.
	 */
	public Set<String> getKeys(boolean deep) {
		return new LinkedHashSet<String>(values.keySet());
	}

	public boolean isSet(String path) {
		return values.containsKey(path);
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}
}
