// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.block;

/** A copy of a block's state; only signs carry any here. */
public class BlockState {
}
