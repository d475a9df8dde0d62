// Stand-in for the Bukkit API's YamlConfiguration; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads a configuration from a YAML file.
 */
public class YamlConfiguration extends FileConfiguration {
	private YamlConfiguration(Map<String, Object> values) {
		super(values);
	}

	/**
	 * The file's values; empty when the file is missing or empty.
	 */
	public static YamlConfiguration loadConfiguration(File file) {
		if(!file.exists()) {
			return new YamlConfiguration(null);
		}
		try(InputStream in = Files.newInputStream(file.toPath())) {
			return new YamlConfiguration(new Yaml().<Map<String, Object>>load(in));
		} catch (IOException e) {
			// Bukkit logs read errors and returns empty instead.
			throw new UncheckedIOException(e);
		}
	}
}
