/*
 * Checks the region commands /tb, /tbon, /tboff, /tbd, /tbr and /tbrd and powered triggers, with
 * rights given by op or perm lines. Messages are matched only as an ordered subsequence of the
 * output, so lines between them are not checked. Any expected text changed here must hold for 002
 * as well, since SharedJobs002Test inherits these tests.
 */
package me.lol768.toggleBlocks;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The jobs that 001 and 002 share, with the same messages; 002's tests run them on 002 too. */
public class SharedJobsTest extends ServerFolder {
	@Test
	public void tbEntersOrResumesEditingByOwnerAndRights() throws Exception {
		// Carl has toggleblock.use but not toggleblock.region.edit.all, so Bob's shed is refused
		// to him while Alex resumes it; Dan has no node at all, and two words after /tb count as
		// malformed.
		assertInOrder(run("perm Bob toggleblock.use", "perm Carl toggleblock.use", "perm Alex toggleblock.use",
				"perm Alex toggleblock.region.edit.all", "Bob: /tb shed", "Bob: /tb", "Bob: /tb shed", "Bob: /tb", "Carl: /tb shed",
				"Alex: /tb shed", "Dan: /tb shed", "Carl: /tb a b"),
				"[Bob] You've entered editing mode for region " + Y + "shed", "[Bob] You've left editing mode for region " + Y + "shed",
				"[Bob] You've left editing mode for region " + Y + "shed", "[Carl] Sorry, this region is owned by Bob",
				"[Alex] You've resumed editing mode for region " + Y + "shed", "[Dan] You don't have permission to edit regions",
				"[Carl] Malformed command. Please supply region");
	}

	@Test
	public void tbAloneListsRegionsGivingOwnerlessOnesUnknown() throws Exception {
		// This first run only saves house with Steve as its owner, for the second run to load.
		run("op Steve", "Steve: /tb house", "Steve: /tb");
		// shed exists only in this run's memory when /tbon force x reloads the saved data, so the
		// listing after the reload gives it the owner unknown; Bob, no operator, gets the
		// malformed reply for a bare /tb.
		String out = run("op Steve", "perm Bob toggleblock.use", "Steve: /tb shed", "Steve: /tb", "Steve: /tbon force x", "Steve: /tb", "Bob: /tb");
		assertInOrder(out, "[Steve] house owned by Steve");
		assertInOrder(out, "[Steve] shed now owned by unknown");
		assertInOrder(out, "[Bob] Malformed command. Please supply region");
	}

	@Test
	public void editingRecordsPlacedBlocksAndSignsAndForgetsBrokenOnes() throws Exception {
		// show 9 9 9 just prints a marker between the two ticks, proving the sign is recorded on
		// the first tick and a block only on the second; after /tboff and /tbon, 0 64 0 stays AIR
		// because the broken stone was removed from the region, while the later glass is kept.
		assertInOrder(run("op Steve", "Steve: /tb house", "place Steve 0 64 0 STONE", "place Steve 1 64 0 DIRT", "set 1 64 0 AIR",
				"sign Steve 2 64 0 a|b|c|d", "tick 1", "show 9 9 9", "tick 1", "break Steve 0 64 0", "place Steve 3 64 0 GLASS", "tick 2",
				"Steve: /tb", "Steve: /tboff house", "Steve: /tbon house", "show 0 64 0", "show 2 64 0", "show 3 64 0"),
				"[Steve] Waiting...", "[Steve] Added sign to region house", "[show] 9 9 9", "[Steve] Added block to region house",
				"[Steve] Check block protection", "[Steve] Removed block from region house", "[Steve] Added block to region house",
				"[show] 0 64 0: AIR", "[show] 2 64 0: SIGN_POST data 0 a|b|c|d", "[show] 3 64 0: GLASS");
	}

	@Test
	public void tbonPlacesInReverseOrderAndTextlessSignsBlankForOwnerOrToggleAny() throws Exception {
		// Bob places STONE and then DIRT at 0 64 0, yet /tbon shows STONE, so blocks are put back
		// in reverse order and the first one wins; the textless sign at 2 64 0 returns blank. Carl
		// gets one message for both his own lack of rights and a region that does not exist, and
		// Alex's toggleblock.toggle.any lets him bring back the glass.
		assertInOrder(run("perm Bob toggleblock.use", "perm Alex toggleblock.toggle.any", "Bob: /tb house", "place Bob 0 64 0 STONE",
				"tick 2", "place Bob 0 64 0 DIRT", "place Bob 1 64 0 GLASS", "place Bob 2 64 0 STONE",
				"set 2 64 0 SIGN_POST", "tick 2", "Bob: /tbon house", "Bob: /tb", "set 0 64 0 AIR", "set 1 64 0 AIR", "Carl: /tbon house", "Carl: /tbon nosuch", "show 1 64 0", "Bob: /tbon house", "show 0 64 0", "show 2 64 0",
				"Bob: /tboff house", "Alex: /tbon house", "show 1 64 0", "show 0 64 0"),
				"[Bob] You're still in editing mode for region " + Y + "house", "[Bob] /tbon <region>",
				"[Carl] Region may not exist or you may not have permission", "[Carl] Region may not exist or you may not have permission",
				"[show] 1 64 0: AIR", "[show] 0 64 0: STONE", "[show] 2 64 0: SIGN_POST data 0 |||", "[show] 1 64 0: GLASS",
				"[show] 0 64 0: STONE");
	}

	@Test
	public void forcedReloadDiscardsOwnerChangesAndKeepsBlocks() throws Exception {
		run("op Steve", "Steve: /tb house", "Steve: /tb");
		String out = run("op Steve", "perm Bob toggleblock.use", "Steve: /tb shed", "place Steve 0 64 0 STONE", "tick 2", "Steve: /tb",
				"Steve: /tbon force x", "Bob: /tb house", "Bob: /tb shed", "Bob: /tboff shed", "Steve: /tboff shed", "show 0 64 0",
				"Steve: /tbon shed", "show 0 64 0");
		// house keeps Steve from the first run while shed, never saved before the reload, loads as
		// legacy and ownerless, so Bob is refused, yet Steve's /tboff and /tbon still clear and
		// restore its stone.
		assertInOrder(out, "[Steve] \u00a7aDiscarding changes and reloading...", "[INFO] toggleBlocks has started up...",
				"[Bob] Sorry, this region is owned by Steve", "[Bob] This region is legacy and has no owner. Tell admin to run /tb",
				"[Bob] Region may not exist or you may not have permission", "[show] 0 64 0: AIR", "[show] 0 64 0: STONE");
		// Server.dispatch answers any RuntimeException from a command with an internal error
		// reply, so its absence shows no command threw.
		assertFalse(out, out.contains("internal error"));
	}

	@Test
	public void tboffClearsTheRegionForOwnerOrToggleAny() throws Exception {
		// Bob neither owns house nor holds toggleblock.toggle.any, so the stone stays until
		// Steve's /tboff clears both blocks.
		assertInOrder(run(HOUSE, "Bob: /tboff house", "show 0 64 0", "Steve: /tboff house", "show 0 64 0", "show 1 64 0"),
				"[Bob] Region may not exist or you may not have permission", "[show] 0 64 0: STONE", "[show] 0 64 0: AIR",
				"[show] 1 64 0: AIR");
	}

	@Test
	public void tbrdRemovesOwnOrUnknownOwnersTriggersOrAll() throws Exception {
		// A player named unknown makes the second trigger, so Bob, refused on Steve's trigger, may
		// remove that one; #all then clears the trigger Steve added again, leaving nothing for the
		// last /tbrd.
		assertInOrder(run(HOUSE, TRIGGER, "look Bob 5 64 5", "Bob: /tbrd", "Steve: /tbrd", "Steve: /tbrd", "op unknown",
				"look unknown 5 64 5", "unknown: /tbr house", "Bob: /tbrd", "Steve: /tbr house", "Steve: /tbrd #all", "Steve: /tbrd"),
				"[Bob] This ToggleBlock sign belongs to Steve", "[Steve] This block will no longer activate region " + Y + "house",
				"[Steve] No such redstone block, sorry :-(", "[Bob] This block will no longer activate region " + Y + "house",
				"[Steve] All cleared", "[Steve] No such redstone block, sorry :-(");
	}

	@Test
	public void poweringATriggerPlacesOrClearsItsRegion() throws Exception {
		// Current 0 on the plain trigger clears house and 15 places it; the INVERT sign does the
		// opposite, clearing at 15 and placing at 0. Once /tbd deletes house, powering the old
		// trigger only broadcasts an unknown region.
		assertInOrder(run(HOUSE, TRIGGER, "sign Steve 6 64 6 INVERT|||", "look Steve 6 64 6", "Steve: /tbr house", "power 5 64 5 0",
				"show 0 64 0", "power 5 64 5 15", "show 1 64 0", "power 6 64 6 15", "show 1 64 0", "power 6 64 6 0", "show 1 64 0",
				"Steve: /tbd house", "power 5 64 5 15"),
				"[show] 0 64 0: AIR", "[show] 1 64 0: DIRT", "[show] 1 64 0: AIR", "[show] 1 64 0: DIRT",
				"[Broadcast] Unknown region activated with redstone (house)");
	}

	@Test
	public void tbdDeletesByRights() throws Exception {
		// Bob's /tbd #all is answered as an unknown region, while Steve's clears every region,
		// which is why the final /tbd x finds nothing; while Steve is editing x, /tbd is refused
		// with its usage line.
		assertInOrder(run(HOUSE, "perm Bob toggleblock.use", "perm Bob toggleblock.region.delete.own", "Bob: /tbd house", "Bob: /tb shed",
				"Bob: /tb", "Bob: /tbd shed", "Bob: /tbd #all", "Steve: /tb x", "Steve: /tbd house", "Steve: /tb", "Steve: /tbd house",
				"Steve: /tbd house", "Steve: /tbd #all", "Steve: /tbd x"),
				"[Bob] \u00a7cThis isn't your region (belongs to Steve)", "[Bob] Deleted your region " + Y + "shed",
				"[Bob] Region doesn't exist.", "[Steve] You're still in editing mode for region " + Y + "x", "[Steve] /tbd <region>",
				"[Steve] Deleted region " + Y + "house", "[Steve] Region doesn't exist.", "[Steve] All regions cleared",
				"[Steve] Region doesn't exist.");
	}
}
