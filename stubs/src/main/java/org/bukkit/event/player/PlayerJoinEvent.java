// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Fired when a player first joins; no part reads anything from it. */
public class PlayerJoinEvent extends Event {
	public PlayerJoinEvent(Player player) {
	}
}
