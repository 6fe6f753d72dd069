/*
 * Runs part 002 and checks what it does apart from 001: data files under plugins/toggleBlocks,
 * backup of an unreadable tg.bin there, old server-folder files moved in on start, sign text
 * written back by /tbon and redstone, refusal of ownerless regions, and the checks and messages of
 * /tbr.
 */
package me.lol768.toggleBlocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** 002's own jobs: data files in plugins/toggleBlocks/, the move of old ones, and its stricter checks. */
public class Part002Test extends ServerFolder {
	static final String DATA = "plugins/toggleBlocks/";

	@Test
	public void regionsOwnersAndTriggersSurviveARestartInTheDataFolder() throws Exception {
		run(HOUSE, TRIGGER);
		assertTrue(new File(DATA + "tg.bin").exists() && new File(DATA + "tgr.bin").exists() && new File(DATA + "config.yml").exists());
		// No copy may remain in the server folder, where 001 keeps them.
		assertFalse(new File("tg.bin").exists() || new File("tgr.bin").exists());
		assertInOrder(run("perm Bob toggleblock.use", "Bob: /tb house", "sign Bob 5 64 5 |||", "power 5 64 5 15", "show 1 64 0"),
				"[Bob] Sorry, this region is owned by Steve", "[show] 1 64 0: DIRT");
	}

	@Test
	public void forcedReloadOnAFirstStartKeepsBlocks() throws Exception {
		// The forced reload comes in the same run that built house from a clean folder, yet the
		// stone must still be known to /tboff afterwards.
		assertInOrder(run(HOUSE, "Steve: /tbon force x", "Steve: /tboff house", "show 0 64 0"), "[show] 0 64 0: AIR");
	}

	@Test
	public void anUnreadableTgBinIsBackedUpInTheDataFolder() throws Exception {
		// The cleaned folder has no plugins directory, so it is made before writing.
		new File(DATA).mkdirs();
		Files.write(Paths.get(DATA + "tg.bin"), "old".getBytes());
		assertInOrder(run(), "[INFO] Unsupported toggleBlock file. Backing it up...", "[SEVERE] Couldn't load toggleBlock data :-(");
		assertArrayEquals("old".getBytes(), Files.readAllBytes(Paths.get(DATA + "tg.bin.bak")));
	}

	@Test
	public void oldFilesInTheServerFolderAreMovedInAndTheStartGoesOn() throws Exception {
		run(HOUSE, TRIGGER);
		for (String name : new String[] { "tg.bin", "tgr.bin" }) {
			// Moving both files out and deleting plugins, config.yml included, leaves the server
			// folder laid out as 001 leaves it.
			Files.move(Paths.get(DATA + name), Paths.get(name));
		}
		delete(new File("plugins"));
		// There is no /tb house here, so the dirt at 1 64 0 shows only if the moved files were
		// loaded, and the added block shows the start went on to record new regions.
		String out = run("op Steve", "sign Steve 5 64 5 |||", "power 5 64 5 15", "show 1 64 0", "Steve: /tb shed", "place Steve 3 64 0 STONE", "tick 2");
		assertInOrder(out, "[INFO] toggleBlocks has started up...", "[show] 1 64 0: DIRT", "[Steve] Added block to region shed");
		assertFalse(out, out.contains("Couldn't"));
		assertFalse(new File("tg.bin").exists() || new File("tgr.bin").exists());
		assertTrue(new File(DATA + "tg.bin").exists() && new File(DATA + "tgr.bin").exists());
	}

	@Test
	public void tbonAndRedstoneWriteSignTextAndRefuseAnOwnerlessRegion() throws Exception {
		String out = run("op Steve", "Steve: /tb house", "sign Steve 2 64 0 a|b|c|d", "place Steve 3 64 0 STONE", "set 3 64 0 SIGN_POST",
				"place Steve 4 64 0 DIRT", "tick 2", "Steve: /tb", TRIGGER, "power 5 64 5 0", "show 2 64 0", "power 5 64 5 15", "show 2 64 0",
				"show 3 64 0", "show 4 64 0", "sign Steve 6 64 6 invert|||", "look Steve 6 64 6", "Steve: /tbr house",
				"power 6 64 6 15", "power 6 64 6 0", "show 2 64 0", "perm Bob toggleblock.use", "Steve: /tb shed", "Steve: /tb", "Steve: /tbon force x",
				"Bob: /tbon shed", "Bob: /tboff shed");
		// Power 0 clears the sign at 2 64 0, power 15 brings back its text a|b|c|d while the stone
		// turned SIGN_POST returns blank; the lowercase invert trigger, powered at 15 then 0,
		// restores the text again. shed, ownerless after the forced reload, is refused to Bob for
		// both /tbon and /tboff.
		assertInOrder(out, "[show] 2 64 0: AIR", "[show] 2 64 0: SIGN_POST data 0 a|b|c|d", "[show] 3 64 0: SIGN_POST data 0 |||",
				"[show] 4 64 0: DIRT", "[show] 2 64 0: SIGN_POST data 0 a|b|c|d", "[Bob] Region may not exist or you may not have permission",
				"[Bob] Region may not exist or you may not have permission");
		assertFalse(out, out.contains("internal error"));
	}

	@Test
	public void tbrRefusesEachWrongUseWithItsMessage() throws Exception {
		// Bob lacks rights over house, so /tbr is refused before the sign check; a line without a
		// name prefix runs as the console, which /tbr refuses.
		assertInOrder(run(HOUSE, "perm Bob toggleblock.use", "look Bob 5 64 5", "Bob: /tbr house", "look Steve 0 64 0", "Steve: /tbr house",
				"Steve: /tbr nosuch", "/tbr house", "Steve: /tbr"),
				"[Bob] Region may not exist or you may not have permission",
				"[Steve] Trigger block must be a sign or a trigger (make sure you're in range!)", "[Steve] Ensure the region exists!",
				"[CONSOLE] Only players are supported for this command", "[Steve] Usage: /tbr region. Look at the block you want to assign.");
	}
}
