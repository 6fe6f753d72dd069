/*
 * Runs a Bukkit plugin that lets players record named regions of blocks and then make them appear
 * or vanish, either by command or by redstone power on a bound sign. While a player is in editing
 * mode (the editors map), placing, signing and breaking blocks adds or removes saved block
 * snapshots in that region's list in bls. The /tbon and /tboff commands, and the redstone handler,
 * walk a region's list and either restore each stored type and data or set each position to air.
 * Region lists and sign bindings are serialized to tg.bin and tgr.bin on disable and read back on
 * enable, while region ownership lives in the plugin config.
 */
package me.lol768.toggleBlocks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin implements Listener {
	Logger log;
	/**
	 * Maps a sign's location key to the region it toggles and the player who bound it. The key is
	 * written world#x#y#z with the Location's double coordinates, for example
	 * "world#10.0#64.0#-3.0".
	 */
	HashMap<String,redstoneInfo> rbs = new HashMap<String,redstoneInfo>();
	/**
	 * Maps a region name to its saved blocks; signs sit at the front of each list and other blocks
	 * are appended at the end.
	 */
	HashMap<String,List<savedBlock>> bls = new HashMap<String,List<savedBlock>>();
	/**
	 * Maps a player name to the region that player is editing; a present key means editing mode is
	 * on, and the block, sign and command handlers all check it.
	 */
	HashMap<String,String> editors = new HashMap<String,String>();
	/**
	 * Holds the older name-to-region form of tgr.bin only while it is being converted; the loop in
	 * onEnable empties it as it copies entries.
	 */
	HashMap<String,String> rba = new HashMap<String,String>();
	/**
	 * Cleared by /tbon force so that onDisable skips writing the config; the block and redstone
	 * files are still saved.
	 */
	Boolean saveIt = true;
	/**
	 * Loads both data files before registering listeners, so no event sees the maps half-filled.
	 * If tg.bin is missing or unreadable, bls stays the empty map from its initializer.
	 */
	public void onEnable() {
		log = Bukkit.getLogger();
		try {
			bls = (HashMap<String, List<savedBlock>>) load("tg.bin"); // This will fail if the old data type is used
		} catch (Exception er) {
			// The backup runs only when the file exists, so a first start with no file just logs
			// the error.
			if (new File("tg.bin").exists()) {
				log.info("Unsupported toggleBlock file. Backing it up...");
				try {
					// REPLACE_EXISTING lets a later failed load overwrite an earlier backup
					// instead of throwing.
					Files.copy(new File("tg.bin").toPath(), new File("tg.bin.bak").toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);
				} catch (IOException e) {
					log.severe(e.getLocalizedMessage());
					log.severe("Couldn't back up old data..");
				}
				// Don't delete the old data..
			}
			log.severe("Couldn't load toggleBlock data :-(");
		}
		try {
			// Generics are erased, so this cast does not check the values. The typed toArray below
			// throws ArrayStoreException when they are Strings from the older format, which sends
			// control to the conversion.
			rbs = (HashMap<String, redstoneInfo>) load("tgr.bin");
			rbs.values().toArray(new redstoneInfo[0]); // This will fail if the old data type is used
		} catch (Exception err) {
			log.severe("Couldn't load redstone info");
			log.info("Attempting a conversion...");
			try {
				// Older tgr.bin files map a location key straight to a region name. Each entry
				// becomes a redstoneInfo with owner "unknown", which /tbrd lets anyone remove. If
				// the cast above succeeded, rbs still holds the old map, and each put replaces the
				// String under the same key.
				rba = (HashMap<String, String>) load("tgr.bin");
				Iterator<Map.Entry<String, String>> it = rba.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();
					log.info(pairs.getKey() + " controls region " + pairs.getValue());
					rbs.put(pairs.getKey(), new redstoneInfo("unknown",pairs.getValue()));
					it.remove();
				}
				// Writes the converted map at once so the next start loads it directly.
				save(rbs,"tgr.bin");
				log.info("Conversion complete and new file saved.");
			} catch (Exception er) {
				log.severe("Conversion failed! Might be corrupt or non-existant");
			}
		}
		log.info("toggleBlocks has started up...");
		getServer().getPluginManager().registerEvents(this, this);
	}
	/**
	 * Writes obj with Java serialization to a path relative to the server's working directory. The
	 * try-with-resources closes the file even if writeObject throws, and any exception goes to the
	 * caller.
	 */
	public static void save(Object obj, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
		}
	}

	/**
	 * Reads back a single serialized object for the caller to cast; a missing file, a wrong class
	 * or corrupt data surfaces as an exception.
	 */
	public static Object load(String path) throws Exception {
		try (FileInputStream in = new FileInputStream(path)) {
			ObjectInputStream ois = new ObjectInputStream(in);
			Object result = ois.readObject();
			ois.close();
			return result;
		}
	}

	/**
	 * Records a finished sign, with its lines of text, in the region the player is editing.
	 * onBlock skips signs, so each sign is stored once, here, after its text is known.
	 */
	@EventHandler
	public void signFinish(SignChangeEvent e) {
		Block b = e.getBlock();
		if (editors.containsKey(e.getPlayer().getName())) {
			final Player p = e.getPlayer();
			List<savedBlock> f = bls.get(editors.get(p.getName()));
			if (f == null) f = new ArrayList<savedBlock>(); // deleted by /tbd while editing
			savedBlock sign = new savedBlock(b);
			sign.setText(e.getLines());
			f.add(0,sign); // Signs are added at the first position
			// The put is needed when a new list was made above; otherwise it stores the same list
			// again.
			bls.put(editors.get(p.getName()), f);
			e.getPlayer().sendMessage("Added sign to region " + editors
					.get(e.getPlayer().getName()));
		}
	}
	/**
	 * Toggles a region when a bound sign's redstone current changes. A current of 0 makes a plain
	 * sign clear the region to air and an "invert" sign restore it; any other current does the
	 * reverse. Only type ID and data are restored here, in stored order, while /tbon also rewrites
	 * sign text.
	 */
	@EventHandler
	public void redstone(BlockRedstoneEvent e) {
		Block trigger = e.getBlock();
		if (trigger.getType() == Material.SIGN_POST || trigger.getType() == Material.WALL_SIGN) {
			Location loca = e.getBlock().getLocation();
			// Must match the key format built in /tbr and /tbrd, or lookups miss.
			String loc = loca.getWorld().getName() + "#" + loca.getX() + "#"
					+ loca.getY() + "#" + loca.getZ();
			if (rbs.containsKey(loc)) {
				String rn = rbs.get(loc).name;
				if (bls.containsKey(rn)) {
					if (e.getNewCurrent() == 0) { // If a block loses power
						// The cast holds because the trigger was checked to be a sign at the top.
						Sign si = (Sign) e.getBlock().getState();
						if (!si.getLine(0).equalsIgnoreCase("invert")) {
							List<savedBlock> s = bls.get(rn);
							for (savedBlock ref : s) {
								int x = ref.getX();
								int y = ref.getY();
								int z = ref.getZ();
								Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
								l.getBlock().setType(Material.AIR);
							}
							return;
						} else {
							List<savedBlock> s = bls.get(rn);
							for (savedBlock ref : s) {
								int x = ref.getX();
								int y = ref.getY();
								int z = ref.getZ();
								Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
								Block b = l.getBlock();
								b.setTypeId(ref.getID());
								b.setData(ref.getData());
							}
							return;
						}
					} else { // If a block gains power
						Sign si = (Sign) e.getBlock().getState();
						if (si.getLine(0).equalsIgnoreCase("invert")) {
							List<savedBlock> s = bls.get(rn);
							for (savedBlock ref : s) {
								int x = ref.getX();
								int y = ref.getY();
								int z = ref.getZ();
								Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
								l.getBlock().setType(Material.AIR);
							}
							return;
						} else {
							List<savedBlock> s = bls.get(rn);
							for (savedBlock ref : s) {
								int x = ref.getX();
								int y = ref.getY();
								int z = ref.getZ();
								Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
								Block b = l.getBlock();
								b.setTypeId(ref.getID());
								b.setData(ref.getData());
							}
							return;
						}
							
					}
				} else {
					// Reached when a sign is still bound to a region deleted by /tbd, since
					// deleting a region leaves its bindings in rbs.
					Bukkit.broadcastMessage("Unknown region activated with redstone (" + rn + ")");
				}
			}
		}
	}

	/**
	 * Persists the ownership config (unless a forced reload cleared saveIt) and then both data
	 * files. Each save has its own try, so one failure does not stop the other.
	 */
	public void onDisable() {
		if (saveIt) {
			saveConfig();
		}
		log = Bukkit.getLogger();
		try {
			save(bls,"tg.bin");
		} catch (Exception er) {
			log.severe("Couldn't save toggleBlock data :-(");
		}
		try {
			save(rbs,"tgr.bin");
		} catch (Exception err) {
			log.severe("Couldn't save toggleBlock redstone data :-(");
		}
		log.info("toggleBlocks has shut down...");
	}
	/**
	 * While editing, removes every saved entry at the broken block's position. Locations are
	 * compared by toString, which includes world and coordinates; each match is removed and sends
	 * its own message. The break itself is not cancelled.
	 */
	@EventHandler
	public void onBlockBreak(BlockBreakEvent e) {
		if (editors.containsKey(e.getPlayer().getName())) {
			List<savedBlock> f = bls.get(editors.get(e.getPlayer().getName()));
			Block broken = e.getBlock();
			String brokenLocation = broken.getLocation().toString();
			Iterator<savedBlock> iter = f.iterator();
			while (iter.hasNext()) {
				if (iter.next().getLocation().toString().equals(brokenLocation)) {
					iter.remove();
					e.getPlayer().sendMessage("Removed block from region " + editors.get(e.getPlayer().getName()));
				}
			}
		}
	}
	/**
	 * While editing, queues a non-sign block to be added to the region two ticks later. The delay
	 * lets other plugins undo the placement first: if the spot is air by then, nothing is
	 * recorded. Signs are left to signFinish.
	 */
	@EventHandler
	public void onBlock(BlockPlaceEvent e) {
		if (editors.containsKey(e.getPlayer().getName())) {
			final Player p = e.getPlayer();
			final Block b = e.getBlock();
			final String region = editors.get(p.getName());
			if (b.getType() == Material.SIGN_POST || b.getType() == Material.WALL_SIGN) {
				e.getPlayer().sendMessage("Waiting..."); // Place signs normally
			} else {
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {

					public void run() {
						// The snapshot below reads type and data at this later time, so it records
						// what stands there after the delay.
						if (b.getLocation().getBlock()
								.getType() != Material.AIR) {
							List<savedBlock> f = bls.get(region);
							if (f == null) f = new ArrayList<savedBlock>(); // deleted by /tbd while editing
							f.add(new savedBlock(b));
							bls.put(region, f);
							e.getPlayer().sendMessage(
									"Added block to region "
											+ region);
						} else {
							e.getPlayer().sendMessage("Check block protection");
						}
					}
				}, 2);
			}
		}
	}

	/**
	 * Handles every plugin command by checking the command name in turn. Returning false makes
	 * Bukkit show the command's usage, which happens for the still-editing refusals.
	 */
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {
		// When the player has no open session, /tb with one argument starts or resumes editing;
		// when a session is open, /tb ends it whatever the arguments.
		if (cmd.getName().equalsIgnoreCase("tb") && sender instanceof Player) {
			if (!sender.hasPermission("toggleblock.use")) {
				sender.sendMessage("You don't have permission to edit regions");
			} else {
				Player p = (Player)sender;
				if (editors.containsKey(p.getName())) {
					p.sendMessage("You've left editing mode for region "+ChatColor.YELLOW+editors.get(p.getName()));
					editors.remove(p.getName());
				} else {
					if (args.length == 1) {
						if (!bls.containsKey(args[0])) {
							List<savedBlock> f = new ArrayList<savedBlock>();
							bls.put(args[0], f);
							// Ownership is kept in the plugin config under
							// regions.ownership.<name> and is written to disk only in onDisable.
							getConfig().set("regions.ownership."+args[0],sender.getName());
							p.sendMessage("You've entered editing mode for region "+ChatColor.YELLOW+args[0]);
						} else {
							if (sender.hasPermission("toggleblock.region.edit.all")) {
								p.sendMessage("You've resumed editing mode for region "+ChatColor.YELLOW+args[0]);
							} else {
								// Regions from before ownership existed have no config entry; /tb
								// with no arguments gives them the owner "unknown".
								if (!getConfig().contains("regions.ownership."+args[0])) {
									p.sendMessage("This region is legacy and has no owner. Tell admin to run /tb");
									return true;								
								} else {
									if (!getConfig().getString("regions.ownership."+args[0]).equals(sender.getName())) {
										p.sendMessage("Sorry, this region is owned by " + getConfig().getString("regions.ownership."+args[0]));
										return true;
									}
								}
							}
						}
						// Reached only when the region is new or the player passed one of the
						// permission checks above.
						editors.put(p.getName(), args[0]);
					} else if (args.length == 0) {
						if (sender.hasPermission("toggleblock.region.list")) {
							for (String key : bls.keySet()) {
								if (getConfig().contains("regions.ownership."+key)) {
									sender.sendMessage(key + " owned by " + getConfig().getString("regions.ownership."+key));
								} else {
									getConfig().set("regions.ownership."+key,"unknown");
									sender.sendMessage(key + " now owned by " + getConfig().getString("regions.ownership."+key));
								}
						    }
						} else {
							p.sendMessage("Malformed command. Please supply region");
						}
					} else {
						p.sendMessage("Malformed command. Please supply region");
					}
				}
			}
		}
		// /tbon region restores a region. /tbon force plus any second word, with forcereload
		// permission, discards config changes and reloads the server; it needs exactly two
		// arguments but reads only the first.
		if (cmd.getName().equalsIgnoreCase("tbon")) {
			if (sender instanceof Player) {
				Player p = (Player)sender;
				if (p.hasPermission("toggleblock.forcereload")) {
					if (args.length == 2) {
						if (args[0].equalsIgnoreCase("force")) {
							saveIt = false;
							p.sendMessage(ChatColor.GREEN + "Discarding changes and reloading...");
							p.performCommand("reload");
						}
					}
				}
				if (editors.containsKey(p.getName())) {
					p.sendMessage("You're still in editing mode for region "+ChatColor.YELLOW+editors.get(p.getName()));
					return false;
				}
			}
			if (args.length == 1) {
				// Allowed for the region's recorded owner or anyone with toggle.any. For a region
				// with no owner entry, getString gives null, which no sender name equals.
				if (bls.containsKey(args[0]) && (sender.getName().equals(getConfig().getString("regions.ownership."+args[0])) || sender.hasPermission("toggleblock.toggle.any"))) {
					// Signs are prepended and other blocks appended, so the reversed copy sets the
					// last-placed blocks first and the signs last, after the blocks around them.
					List<savedBlock> s = new ArrayList<savedBlock>(bls.get(args[0]));
					// Reverses a copy, so the stored list keeps its order.
					Collections.reverse(s); // Blocks are placed in reverse order
					for (savedBlock ref : s) {
						int x = ref.getX();
						int y = ref.getY();
						int z = ref.getZ();
						Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
						Block b = l.getBlock();
						b.setTypeId(ref.getID());
						b.setData(ref.getData());
						// Text is applied only if the restored block really is a sign and text was
						// captured; update(true) applies the state even if the block type changed.
						if (b.getType() == Material.SIGN_POST || b.getType() == Material.WALL_SIGN) {
							if (ref.isSign()) {
								Sign sig = (Sign) b.getState();
								sig.setLine(0, ref.getText(0));
								sig.setLine(1, ref.getText(1));
								sig.setLine(2, ref.getText(2));
								sig.setLine(3, ref.getText(3));
								sig.update(true); // Force the update
							}
						}
					}
				} else {
					sender.sendMessage("Region may not exist or you may not have permission");
					return true;
				}
			}
		}
		// /tboff region sets every saved position in the region to air, with the same owner or
		// toggle.any check as /tbon.
		if (cmd.getName().equalsIgnoreCase("tboff")) {
			if (sender instanceof Player) {
				final Player p = (Player)sender;
				if (editors.containsKey(p.getName())) {
					p.sendMessage("You're still in editing mode for region "+ChatColor.YELLOW+editors.get(p.getName()));
					return false;
				}
			}
			if (args.length == 1) {
				if (bls.containsKey(args[0]) && (sender.getName().equals(getConfig().getString("regions.ownership."+args[0])) || sender.hasPermission("toggleblock.toggle.any"))) {
					List<savedBlock> s = bls.get(args[0]);
					for (savedBlock ref : s) {
						int x = ref.getX();
						int y = ref.getY();
						int z = ref.getZ();
						Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
						l.getBlock().setType(Material.AIR);
					}
				} else {
					sender.sendMessage("Region may not exist or you may not have permission");
				}
			}
		}
		// /tbrd unbinds the sign the player looks at within 15 blocks; /tbrd #all, with its
		// permission, clears every binding.
		if (cmd.getName().equalsIgnoreCase("tbrd")) {
			if (args.length == 0 && sender instanceof Player) {
				Player p = (Player) sender;
				Block b = p.getTargetBlock(null, 15);
				Location loca = b.getLocation();
				String loc = loca.getWorld().getName() + "#" + loca.getX() + "#" + loca.getY() + "#" + loca.getZ();
				if (rbs.containsKey(loc)) {
					// A binding owned by player A is refused to player B, but one converted from
					// the old format with owner "unknown" can be removed by anyone.
					if (!rbs.get(loc).owner.equals(sender.getName()) && !rbs.get(loc).owner.equals("unknown")) {
						sender.sendMessage("This ToggleBlock sign belongs to " + rbs.get(loc).owner);
					} else {
						sender.sendMessage("This block will no longer activate region "+ ChatColor.YELLOW +rbs.get(loc).name+ ChatColor.WHITE +" when powered.");
						rbs.remove(loc);
					}
				} else {
					sender.sendMessage("No such redstone block, sorry :-(");
				}
			} else if (args.length > 0 && args[0].equalsIgnoreCase("#all") && sender.hasPermission("toggleblock.redstone.delete.all")) {
				sender.sendMessage("All cleared");
				rbs.clear();
			} else {
				sender.sendMessage("Usage: /tbrd. Look at the block you want to remove.");
				sender.sendMessage("Only players are supported for this command");
			}
		}
		if (cmd.getName().equalsIgnoreCase("tbr")) { // ToggleBlock redstone
			// /tbr region binds the targeted sign to an existing region; put replaces any earlier
			// binding on the same sign.
			if (args.length == 1 && sender instanceof Player && bls.containsKey(args[0]) && sender.hasPermission("toggleblock.redstone.create")) {
				Player p = (Player) sender;
				Block b = p.getTargetBlock(null, 15);
				if (b.getType() == Material.SIGN_POST || b.getType() == Material.WALL_SIGN) {
					Location loca = b.getLocation();
					String loc = loca.getWorld().getName() + "#" + loca.getX() + "#" + loca.getY() + "#" + loca.getZ();
					rbs.put(loc, new redstoneInfo(sender.getName(),args[0]));
					sender.sendMessage("This block will now activate region "+ ChatColor.YELLOW +args[0]+ ChatColor.WHITE +" when powered.");
				} else {
					sender.sendMessage("Trigger block must be a sign (make sure you're in range!)");
				}
			} else {
				sender.sendMessage("Usage: /tbr region. Look at the block you want to assign.");
				sender.sendMessage("Ensure the region exists!");
				sender.sendMessage("Only players are supported for this command");
			}
		}
		// /tbd deletes a region's block list but leaves its ownership entry and any sign bindings
		// in place. /tbd #all is tried only when no region is named #all.
		if (cmd.getName().equalsIgnoreCase("tbd")) { // ToggleBlock delete
			if (editors.containsKey(sender.getName())) {
				sender.sendMessage("You're still in editing mode for region "+ChatColor.YELLOW+editors.get(sender.getName()));
				return false;
			}
			if (args.length == 1) {
				if (bls.containsKey(args[0])) { // If it exists
					// If we can delete any region
					if (sender.hasPermission("toggleblock.region.delete.any")) {
						bls.remove(args[0]);
						sender.sendMessage("Deleted region " + ChatColor.YELLOW + args[0]);
					// If we can delete our own regions
					} else if (sender.hasPermission("toggleblock.region.delete.own") && sender.getName().equals(getConfig().getString("regions.ownership."+args[0]))) {
						bls.remove(args[0]);
						sender.sendMessage("Deleted your region " + ChatColor.YELLOW + args[0]);
					} else {
						sender.sendMessage(ChatColor.RED + "This isn't your region (belongs to " + getConfig().getString("regions.ownership."+args[0]) + ")");
					}
				} else {
					if (args[0].equalsIgnoreCase("#all") && sender.hasPermission("toggleblock.region.delete.all")) {
						sender.sendMessage("All regions cleared");
						bls.clear();
					} else {
						sender.sendMessage("Region doesn't exist.");
					}
				}
			}
		}
		return true;
	}
}
