/*
 * Checks part 003: regions recorded block by block in editing mode and kept across a restart,
 * backup of an unreadable tg.bin, and its replies for unknown regions. No op or perm line is
 * given, so Steve runs every command with no rights set.
 */
package me.lol768.toggleBlocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** 003's jobs: regions only, each placed block recorded at once, tg.bin in the server folder. */
public class Part003Test extends ServerFolder {
	@Test
	public void regionsBuiltInEditingModeSurviveARestart() throws Exception {
		// Both placements at 0 64 0 are recorded, and the second run's shows prove the later DIRT
		// is what /tbon puts back; a bare /tb after leaving is malformed.
		assertInOrder(run("Steve: /tb house", "place Steve 0 64 0 STONE", "place Steve 0 64 0 DIRT", "place Steve 1 64 0 GLASS",
				"Steve: /tb", "Steve: /tb"),
				"[Steve] You've entered editing mode for region " + Y + "house", "[Steve] Added block to HashMap for region house",
				"[Steve] Added block to HashMap for region house", "[Steve] Added block to HashMap for region house",
				"[Steve] You've left editing mode for region " + Y + "house", "[Steve] Malformed command. Please supply region");
		assertInOrder(run("Steve: /tboff house", "show 1 64 0", "Steve: /tbon house", "show 0 64 0", "show 1 64 0"),
				"[show] 1 64 0: AIR", "[show] 0 64 0: DIRT", "[show] 1 64 0: GLASS");
	}

	@Test
	public void anUnreadableTgBinIsBackedUp() throws Exception {
		Files.write(Paths.get("tg.bin"), "old".getBytes());
		// No message is checked here, only the backup bytes after a run that edits a region.
		run("Steve: /tb house", "place Steve 0 64 0 STONE");
		assertArrayEquals("old".getBytes(), Files.readAllBytes(Paths.get("tg.bin.bak")));
	}

	@Test
	public void unknownRegionsAreSilentForTbonAndRefusedForTboffAndTbd() throws Exception {
		String out = run("Steve: /tb house", "place Steve 0 64 0 STONE", "Steve: /tb", "Steve: /tbon nosuch", "Steve: /tboff nosuch",
				"Steve: /tbd nosuch", "Steve: /tbd house", "Steve: /tboff house", "show 0 64 0");
		// Per the expected lines, /tbon nosuch adds no reply, so the first two Bad region? lines
		// come from /tboff and /tbd nosuch; once house is deleted, /tboff house is a bad region
		// and the stone stays.
		assertInOrder(out, "[Steve] Bad region?", "[Steve] Bad region?", "[Steve] Deleted region", "[Steve] Bad region?", "[show] 0 64 0: STONE");
		assertFalse(out, out.contains("internal error"));
	}
}
