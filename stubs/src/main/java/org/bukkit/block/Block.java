// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A live view of one position in its world, and the keeper of that position's state. */
public class Block {
	private final World world;
	private final int x, y, z;
	private int id;
	private byte data;
	String[] lines = { "", "", "", "" };

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	public Material getType() {
		return Material.getMaterial(id);
	}

	public int getTypeId() {
		return id;
	}

	public byte getData() {
		return data;
	}

	public void setType(Material type) {
		setTypeId(type.getId());
	}

	/** A new type starts with data 0 and, for a sign, blank lines. */
	public boolean setTypeId(int type) {
		id = type;
		data = 0;
		lines = new String[] { "", "", "", "" };
		return true;
	}

	public void setData(byte data) {
		this.data = data;
	}

	public boolean isEmpty() {
		return id == 0;
	}

	public BlockState getState() {
		return getType() == Material.SIGN_POST || getType() == Material.WALL_SIGN ? new Sign(this) : new BlockState();
	}
}
