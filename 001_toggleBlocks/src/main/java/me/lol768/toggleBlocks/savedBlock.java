/*
 * Snapshots one block's world name, coordinates, type ID and data, plus optional sign text, so
 * that a region can set the block again later.
 */
package me.lol768.toggleBlocks;

import java.io.Serializable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;

/*
 * Object for holding blocks
 */
public class savedBlock implements Serializable {

	/**
	 * A fixed serialVersionUID keeps saved tg.bin files readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int x;
	private int y;
	private int z;
	private int id;
	private byte data;
	private String world;
	private String[] st;

	public savedBlock(Block block) {
		this.x = block.getX();
		this.y = block.getY();
		this.z = block.getZ();
		this.id = block.getTypeId();
		this.data = block.getData();
		this.world = block.getWorld().getName();
	}
	public Location getLocation() {
		return new Location(Bukkit.getWorld(this.world),this.x,this.y,this.z);
	}
	public int getX() {
		return this.x;
	}
	public String getWorld() {
		return this.world;
	}
	public String getText(int x) {
		return this.st[x];
	}
	public void setText(String[] text) {
		this.st = text;
	}
	/**
	 * True only for snapshots that were given non-empty text by setText.
	 */
	public boolean isSign() {
		if (this.st != null && this.st.length > 0) {
			return true;
		}
		return false;
	}
	public int getY() {
		return this.y;
	}
	public int getZ() {
		return this.z;
	}
	public int getID() {
		return this.id;
	}
	public byte getData() {
		return this.data;
	}
}
