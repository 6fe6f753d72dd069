// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's tree, read and written by dotted paths such as regions.ownership.house. */
public class FileConfiguration {
	private final Map<String, Object> root;

	@SuppressWarnings("unchecked")
	public FileConfiguration(File file) throws IOException {
		Map<String, Object> read = null;
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				read = (Map<String, Object>) new Yaml().load(in);
			} finally {
				in.close();
			}
		}
		root = read != null ? read : new LinkedHashMap<String, Object>();
	}

	private Object get(String path) {
		Object node = root;
		for (String key : path.split("\\.")) {
			if (!(node instanceof Map)) {
				return null;
			}
			node = ((Map<?, ?>) node).get(key);
		}
		return node;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> node = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = node.get(keys[i]);
			if (!(child instanceof Map)) {
				node.put(keys[i], child = new LinkedHashMap<String, Object>());
			}
			node = (Map<String, Object>) child;
		}
		// Setting null here stores a null entry that save writes out, whereas Bukkit's set removes
		// the key for a null value.
		node.put(keys[keys.length - 1], value);
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Writer out = new FileWriter(file);
		try {
			new Yaml(options).dump(root, out);
		} finally {
			out.close();
		}
	}
}
