// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	private Block target;

	public Player(String name) {
		super(name, false);
	}

	public boolean performCommand(String command) {
		return Bukkit.getServer().dispatch(this, command);
	}

	/** The block set by the console's look line; before any, the one at 0 0 0. */
	public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
		return target != null ? target : Bukkit.getWorld("world").getBlockAt(0, 0, 0);
	}

	public void setTargetBlock(Block target) {
		this.target = target;
	}
}
