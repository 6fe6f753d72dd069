// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit.block;

/** A copy of a sign's lines, written back to the block by update. */
public class Sign extends BlockState {
	private final Block block;
	private final String[] lines;

	Sign(Block block) {
		this.block = block;
		this.lines = block.lines.clone();
	}

	public String getLine(int index) {
		return lines[index];
	}

	public void setLine(int index, String line) {
		lines[index] = line;
	}

	public boolean update(boolean force) {
		block.lines = lines.clone();
		return true;
	}
}
