// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** One world: each position that was ever looked at keeps one live Block, which holds its state. */
public class World {
	private final String name;
	private final Map<String, Block> blocks = new HashMap<String, Block>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Block getBlockAt(int x, int y, int z) {
		String key = x + "," + y + "," + z;
		Block b = blocks.get(key);
		if (b == null) {
			blocks.put(key, b = new Block(this, x, y, z));
		}
		return b;
	}
}
