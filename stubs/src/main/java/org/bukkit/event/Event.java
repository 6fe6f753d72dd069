// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.event;

public abstract class Event {
}
