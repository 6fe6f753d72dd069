/*
 * Pairs the player who bound a redstone sign with the region that sign toggles.
 */
package me.lol768.toggleBlocks;

import java.io.Serializable;

public class redstoneInfo implements Serializable {
	public String owner;
	public String name;
	public redstoneInfo(String own, String nam) {
		this.owner = own;
		this.name = nam;
	}
}
