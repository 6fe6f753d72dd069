// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.command;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;

/** The console (an operator) or a player: an operator has every node, anyone else those given. */
public class CommandSender {
	private final String name;
	private boolean op;
	private final Set<String> permissions = new HashSet<String>();

	public CommandSender(String name, boolean op) {
		this.name = name;
		this.op = op;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		Bukkit.getServer().print(name, message);
	}

	public boolean hasPermission(String node) {
		return op || permissions.contains(node);
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public void addPermission(String node) {
		permissions.add(node);
	}
}
