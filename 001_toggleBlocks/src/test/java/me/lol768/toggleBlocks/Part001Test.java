/*
 * Runs part 001 through the console server and checks the jobs only it has: tg.bin and tgr.bin
 * kept in the server folder with config.yml under plugins/toggleBlocks, the backup of an
 * unreadable tg.bin, the conversion of an old tgr.bin map, and /tbr. The folder is cleaned only
 * before each test, so a second run in one test reads what the first one saved.
 */
package me.lol768.toggleBlocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Test;

/** 001's own jobs: data files in the server folder, and its /tbr. */
public class Part001Test extends ServerFolder {
	@Test
	public void regionsOwnersAndTriggersSurviveARestart() throws Exception {
		run(HOUSE, TRIGGER);
		assertTrue(new File("tg.bin").exists() && new File("tgr.bin").exists() && new File("plugins/toggleBlocks/config.yml").exists());
		// This run has no op line and no /tb house, so Bob's refusal and the dirt at 1 64 0 can
		// only come from the owner and trigger data saved by the first run.
		assertInOrder(run("perm Bob toggleblock.use", "Bob: /tb house", "sign Bob 5 64 5 |||", "power 5 64 5 15", "show 1 64 0"),
				"[Bob] Sorry, this region is owned by Steve", "[show] 1 64 0: DIRT");
	}

	@Test
	public void anUnreadableTgBinIsBackedUp() throws Exception {
		Files.write(Paths.get("tg.bin"), "old".getBytes());
		assertInOrder(run(), "[INFO] Unsupported toggleBlock file. Backing it up...", "[SEVERE] Couldn't load toggleBlock data :-(");
		// The backup must hold the unreadable bytes unchanged.
		assertArrayEquals("old".getBytes(), Files.readAllBytes(Paths.get("tg.bin.bak")));
	}

	@Test
	public void anOldTgrBinIsConvertedToTriggersOwnedByUnknown() throws Exception {
		HashMap<String, String> old = new HashMap<String, String>();
		// The old format maps a world#x#y#z key straight to a region name with no owner, which is
		// why Bob, holding no rights, may still remove the converted trigger with /tbrd below.
		old.put("world#5.0#64.0#5.0", "house");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("tgr.bin"));
		out.writeObject(old);
		out.close();
		// set 0 64 0 AIR clears the stone first, so show prints STONE only if powering the
		// converted trigger placed house again.
		assertInOrder(run(HOUSE, "sign Steve 5 64 5 |||", "set 0 64 0 AIR", "power 5 64 5 15", "show 0 64 0", "look Bob 5 64 5", "Bob: /tbrd"),
				"[INFO] Conversion complete and new file saved.", "[show] 0 64 0: STONE",
				"[Bob] This block will no longer activate region " + Y + "house");
	}

	@Test
	public void tbrMakesTheLookedAtSignATrigger() throws Exception {
		// The first message comes from TRIGGER; looking at the stone at 0 64 0 makes /tbr house
		// fail the sign check, and /tbr nosuch gets the usage line.
		assertInOrder(run(HOUSE, TRIGGER, "look Steve 0 64 0", "Steve: /tbr house", "Steve: /tbr nosuch"),
				"[Steve] This block will now activate region " + Y + "house" + W + " when powered.",
				"[Steve] Trigger block must be a sign (make sure you're in range!)",
				"[Steve] Usage: /tbr region. Look at the block you want to assign.");
	}
}
