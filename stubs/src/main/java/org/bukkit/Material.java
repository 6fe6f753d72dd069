// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit;

/** The classic numeric block ids of the few types that the README example and the tests use. */
public enum Material {
	AIR(0), STONE(1), DIRT(3), WOOD(5), GLASS(20), SIGN_POST(63), WALL_SIGN(68);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static Material getMaterial(int id) {
		for (Material m : values()) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}
}
