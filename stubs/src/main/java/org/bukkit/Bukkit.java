// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	public static World getWorld(String name) {
		return server.world.getName().equals(name) ? server.world : null;
	}

	public static Logger getLogger() {
		return server.logger;
	}

	public static void broadcastMessage(String message) {
		server.print("Broadcast", message);
	}
}
