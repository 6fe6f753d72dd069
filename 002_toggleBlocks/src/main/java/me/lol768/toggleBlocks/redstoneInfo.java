/*
 * Serializable pair of owner and region name stored per redstone trigger sign.
 */
package me.lol768.toggleBlocks;

import java.io.Serializable;

public class redstoneInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String owner, name;
	public redstoneInfo(String own, String nam) {
		owner = own; name = nam;
	}
}
