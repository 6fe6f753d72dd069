/*
 * A Bukkit plugin that records named regions of blocks and later restores or clears them, either
 * by command or when a registered sign's redstone current changes. A player in editing mode (the
 * editors map) adds placed blocks and finished signs to their region's list in bls, and breaking a
 * block removes its matching entries. /tbon rewrites each saved block's type, data and sign text,
 * /tboff sets every saved position to air, and the redstone handler does one or the other
 * depending on the current and on whether the sign's first line reads "invert". Region lists and
 * redstone bindings are Java-serialized to tg.bin and tgr.bin in the data folder on disable and
 * read back on enable, while region ownership lives in the plugin config under
 * regions.ownership.<region>.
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
import java.util.Set;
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
	 * Trigger bindings keyed by "world#x#y#z" built from Location's double coordinates, e.g.
	 * "world#10.0#64.0#-3.0"; /tbr, /tbrd and the redstone handler must all build the key the same
	 * way to match.
	 */
	HashMap<String, redstoneInfo> rbs = new HashMap<>();
	
	/**
	 * Region name to its saved blocks; signs are inserted at index 0 and other blocks appended, so
	 * signs stay ahead of the rest.
	 */
	HashMap<String, List<savedBlock>> bls = new HashMap<>();
	/**
	 * Player name to the region that player is editing; being a map key, a player edits at most
	 * one region at a time.
	 */
	HashMap<String, String> editors = new HashMap<>();
	HashMap<String, String> rba = new HashMap<>();
	/**
	 * When false, onDisable skips saveConfig, so ownership changes made since the config was last
	 * saved are not written; only /tbon force clears it.
	 */
	Boolean saveIt = true;
	String dataPath;
	@Override
	public void onEnable() {
		// Ends with the separator so file names can be appended directly.
		dataPath = getDataFolder()+File.separator;
		log = Bukkit.getLogger();
		try {
			// A missing file (FileNotFoundException) or unreadable contents both land in the catch
			// below, leaving bls as the empty map.
			bls = (HashMap<String, List<savedBlock>>) load(dataPath+"tg.bin");
		} catch (Exception e) {
			boolean moved = false;
			// An unreadable file already in the data folder is only backed up; bls stays empty,
			// and onDisable will later overwrite tg.bin with that empty map.
			if(new File(dataPath+"tg.bin").exists()) {
				log.info("Unsupported toggleBlock file. Backing it up...");
				try {
					Files.copy(
						new File(dataPath+"tg.bin").toPath(),
						new File(dataPath+"tg.bin.bak").toPath(),
						StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES
					);
				} catch (IOException e1) {
					log.severe(e1.getLocalizedMessage());
					log.severe("Couldn't back up old data..");
				}
			} else if(new File("tg.bin").exists()) {
				File oldFile = new File("tg.bin");
				File newFile = new File(dataPath+"tg.bin");
				try {
					// Files.copy does not create parent directories, so the data folder must exist
					// first.
					newFile.getParentFile().mkdirs();
					Files.copy(
							oldFile.toPath(),
							newFile.toPath(),
							StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.COPY_ATTRIBUTES
						);
					Files.delete(oldFile.toPath());
					bls = (HashMap<String, List<savedBlock>>) load(dataPath+"tg.bin");
					moved = true;
				} catch (Exception e1) {
					log.severe(e1.getLocalizedMessage());
					log.severe("Couldn't recover old data...");
				}
			}
			// moved is set only after the move and reload both succeed, so the backup branch
			// always reports a load failure.
			if (!moved) {
				log.severe("Couldn't load toggleBlock data :-(");
			}
		}
		try {
			rbs = (HashMap<String, redstoneInfo>) load(dataPath+"tgr.bin");
		} catch (Exception e) {
			// Same relocation from the working directory as for tg.bin, but an unreadable tgr.bin
			// in the data folder is not backed up.
			File oldFile = new File("tgr.bin");
			File newFile = new File(dataPath+"tgr.bin");
			boolean moved = false;
			if(oldFile.exists()) {
				try {
					newFile.getParentFile().mkdirs();
					newFile.createNewFile();
					Files.copy(
							oldFile.toPath(),
							newFile.toPath(),
							StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.COPY_ATTRIBUTES
						);
					Files.delete(oldFile.toPath());
					rbs = (HashMap<String, redstoneInfo>) load(dataPath+"tgr.bin");
					moved = true;
				} catch (Exception e1) {
					log.severe(e1.getLocalizedMessage());
				}
			}
			if (!moved) {
				log.severe("Couldn't load redstone info");
				log.info("ERROR: " + e.getMessage());
			}
		}
		log.info("toggleBlocks has started up...");
		// Handlers are registered only after both maps are loaded, so no event sees them
		// half-initialised.
		getServer().getPluginManager().registerEvents(this, this);
	}

	/**
	 * Writes obj with Java serialization, replacing any existing file; every object reachable from
	 * it must be Serializable, and failures propagate to the caller.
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
	 * Reads back the single object written by save; the caller casts it, and a missing file throws
	 * FileNotFoundException.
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
	 * Sign placements are not recorded by onBlock; the sign is recorded here instead, once its
	 * text exists, so the saved copy carries its four lines.
	 */
	@EventHandler
	public void signFinish(SignChangeEvent e) {
		Block b = e.getBlock();
		if(editors.containsKey(e.getPlayer().getName())) {
			Player p = e.getPlayer();
			List<savedBlock> f = bls.get(editors.get(p.getName()));
			// Without this, a region deleted by /tbd while the player is still editing would make
			// f null.
			if (f == null) f = new ArrayList<savedBlock>(); // deleted by /tbd while editing
			savedBlock sign = new savedBlock(b);
			sign.setText(e.getLines());
			// Index 0 keeps signs in front of all other entries of the region.
			f.add(0, sign);
			bls.put(editors.get(p.getName()), f);
			e.getPlayer().sendMessage("Added sign to region "+editors.get(e.getPlayer().getName()));
		}
	}
	
	/**
	 * Runs on every redstone current change at a sign bound with /tbr: a current of 0 clears the
	 * region to air and any other current restores it, while "invert" (any case) on the sign's
	 * first line swaps the two.
	 */
	@EventHandler
	public void redstone(BlockRedstoneEvent e) {
		Block trigger = e.getBlock();
		if(trigger.getType() == Material.SIGN_POST || trigger.getType() == Material.WALL_SIGN) {
			Location loca = e.getBlock().getLocation();
			String loc = loca.getWorld().getName()+"#"+loca.getX()+"#"+loca.getY()+"#"+loca.getZ();
			if(rbs.containsKey(loc)) {
				String rn = rbs.get(loc).name;
				if(bls.containsKey(rn)) {
					// Example: a lever feeding a plain bound sign is switched off, the new current
					// is 0, and the loop below sets every saved position to air.
					if(e.getNewCurrent() == 0) {
						Sign si = (Sign) e.getBlock().getState();
						if(si.getLine(0).equalsIgnoreCase("invert")) {
							List<savedBlock> s = bls.get(rn);
							for (savedBlock ref : s) {
								int x = ref.getX();
								int y = ref.getY();
								int z = ref.getZ();
								Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
								Block b = l.getBlock();
							    // The raw type id and data value are written back exactly as
							    // saved.
							    b.setTypeId(ref.getID());
							    b.setData(ref.getData());
							    if(b.getType() == Material.SIGN_POST || b.getType() == Material.WALL_SIGN) {
							    	// A position that is now a sign but was saved without text
							    	// gets no lines written.
							    	if(!ref.isSign()) continue;
							    	Sign sig = (Sign) b.getState();
							    	sig.setLine(0, ref.getText(0));
							    	sig.setLine(1, ref.getText(1));
							    	sig.setLine(2, ref.getText(2));
							    	sig.setLine(3, ref.getText(3));
							    	// Forcing the update applies the text even though the block
							    	// type was just changed.
							    	sig.update(true);
							    }
							}
							return;
						}
						List<savedBlock> s = bls.get(rn);
						for (savedBlock ref : s) {
							int x = ref.getX();
							int y = ref.getY();
							int z = ref.getZ();
							Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
							l.getBlock().setType(Material.AIR);
						}
					}
					else {
						Sign si = (Sign) e.getBlock().getState();
						if(si.getLine(0).equalsIgnoreCase("invert")) {
							List<savedBlock> s = bls.get(rn);
							for (savedBlock ref : s) {
								int x = ref.getX();
								int y = ref.getY();
								int z = ref.getZ();
								Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
								l.getBlock().setType(Material.AIR);
							}
							return;
						}
						List<savedBlock> s = bls.get(rn);
						for (savedBlock ref : s) {
							int x = ref.getX();
							int y = ref.getY();
							int z = ref.getZ();
							Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
							Block b = l.getBlock();
						    b.setTypeId(ref.getID());
						    b.setData(ref.getData());
						    if(b.getType() == Material.SIGN_POST || b.getType() == Material.WALL_SIGN) {
						    	if(!ref.isSign()) continue;
						    	Sign sig = (Sign) b.getState();
						    	sig.setLine(0, ref.getText(0));
						    	sig.setLine(1, ref.getText(1));
						    	sig.setLine(2, ref.getText(2));
						    	sig.setLine(3, ref.getText(3));
						    	sig.update(true);
						    }
						}
						return;
					}
				} else {
					// The binding outlived its region, for example after /tbd, and the message
					// goes to every online player.
					Bukkit.broadcastMessage("Unknown region activated with redstone ("+rn+")");
				}
			}
		}
		
	}

	@Override
	public void onDisable() {
		if(saveIt) {
			// Persists ownership entries set by /tb and the region list.
			saveConfig();
		}
		log = Bukkit.getLogger();
		getDataFolder().mkdirs(); // saveConfig, which creates it, is skipped after /tbon force
		try {
			// The whole map is written, replacing the previous file.
			save(bls, getDataFolder()+File.separator+"tg.bin");
		} catch (Exception e) {
			log.severe("Couldn't save toggleBlock data :-( "+e.getMessage());
		}
		try {
			save(rbs, getDataFolder()+File.separator+"tgr.bin");
		} catch (Exception e) {
			log.severe("Couldn't save toggleBlock redstone data :-(");
		}
		log.info("toggleBlocks has shut down...");
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent e) {
		if(editors.containsKey(e.getPlayer().getName())) {
			List<savedBlock> f = bls.get(editors.get(e.getPlayer().getName()));
			Block broken = e.getBlock();
			String brokenLocation = broken.getLocation().toString();
			Iterator<savedBlock> iter = f.iterator();
			while(iter.hasNext()) {
				// Every matching entry is removed and each removal sends a message, so duplicate
				// entries give several messages.
				if(iter.next().getLocation().toString().equals(brokenLocation)) {
					iter.remove();
					e.getPlayer().sendMessage("Removed block from region "+editors.get(e.getPlayer().getName()));
				}
			}
		}
	}

	@EventHandler
	public void onBlock(BlockPlaceEvent e) {
		if(editors.containsKey(e.getPlayer().getName())) {
			final Block b = e.getBlock();
			// Signs are left to signFinish, which records them once their text is set.
			if(b.getType() == Material.SIGN_POST || b.getType() == Material.WALL_SIGN) {
				e.getPlayer().sendMessage("Waiting...");
			} else {
				final Player p = e.getPlayer();
				final String region = editors.get(p.getName());
				// After a two-tick delay the block is checked again; if the position has turned
				// back to air the placement did not stick and nothing is recorded.
				getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
		            @Override
		            public void run() {
		            	if(b.getLocation().getBlock().getType() != Material.AIR) {
		            		List<savedBlock> f = bls.get(region);
		            		if (f == null) f = new ArrayList<savedBlock>(); // deleted by /tbd while editing
							// The savedBlock is built from the block as it stands after the delay.
							f.add(new savedBlock(b));
							bls.put(region, f);
							e.getPlayer().sendMessage("Added block to region "+region);
		            	}  else {
		            		e.getPlayer().sendMessage("Check block protection");
		            	}
					}
		        }, 2L);
			}
		}
	}

	/**
	 * Each command name is tested independently; the editing-mode guards return false, and every
	 * other path falls through to return true.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

		if (cmd.getName().equalsIgnoreCase("tb") && sender instanceof Player) {
			if (sender.hasPermission("toggleblock.use")) {
				Player p = (Player) sender;
				// A second /tb always leaves editing mode, whatever arguments are given.
				if (editors.containsKey(p.getName())) {
					p.sendMessage("You've left editing mode for region "+ChatColor.YELLOW+editors.get(p.getName()));
					editors.remove(p.getName());
				} else {
					if (args.length == 1) {
						if (!bls.containsKey(args[0])) {
							List<savedBlock> f = new ArrayList<savedBlock>();
							// A new region starts empty and is owned by its creator; the owner
							// goes into the in-memory config and is written by saveConfig on
							// disable.
							bls.put(args[0], f);
							getConfig().set("regions.ownership."+args[0], sender.getName());
							p.sendMessage("You've entered editing mode for region "+ChatColor.YELLOW+args[0]);
						} else {
							// Ownership is checked only for an existing region when the player
							// lacks edit.all; players who pass the checks fall through to the put
							// below.
							if(sender.hasPermission("toggleblock.region.edit.all")) {
								p.sendMessage("You've resumed editing mode for region "+ChatColor.YELLOW+args[0]);
							} else {
								if(!getConfig().contains("regions.ownership."+args[0])) {
									p.sendMessage("This region is legacy and has no owner. Tell admin to run /tb");
									return true;
								}
								if(!getConfig().getString("regions.ownership."+args[0]).equals(sender.getName())) {
									p.sendMessage("Sorry, this region is owned by "+getConfig().getString("regions.ownership."+args[0]));
									return true;
								}
							}
						}
						editors.put(p.getName(), args[0]);
					} else if(args.length == 0 && sender.hasPermission("toggleblock.region.list")) {
						for (String key : bls.keySet()) {
							// Listing gives every region without an owner the owner "unknown".
							if(!getConfig().contains("regions.ownership."+key)) {
								getConfig().set("regions.ownership."+key, "unknown");
								sender.sendMessage(key + " now owned by "+getConfig().getString("regions.ownership."+key));
								continue;
							}
							sender.sendMessage(key + " owned by " + getConfig().getString("regions.ownership."+key));
						}
					} else {
						p.sendMessage("Malformed command. Please supply region");
					}
				}

			} else {
				sender.sendMessage("You don't have permission to edit regions");
			}
		}

		if (cmd.getName().equalsIgnoreCase("tbon")) {
			if(sender instanceof Player) {
				Player p = (Player) sender;
				if(p.hasPermission("toggleblock.forcereload")) {
					if(args.length == 2) {
						if(args[0].equalsIgnoreCase("force")) {
							// The reload then runs onDisable with saveIt false, so ownership
							// changes are dropped while tg.bin and tgr.bin are still written.
							this.saveIt = false;
							p.sendMessage(ChatColor.GREEN+"Discarding changes and reloading...");
							p.performCommand("reload");
						}
					}
				}
				// Players still in editing mode cannot toggle regions, even after a force reload
				// request.
				if (editors.containsKey(p.getName())) {
					p.sendMessage("You're still in editing mode for region "+ChatColor.YELLOW+editors.get(p.getName()));
					return false;
				}
			}
			if (args.length == 1) {
				// getString returns null for a region without an owner, which never equals the
				// sender's name, so such regions need toggle.any.
				if (bls.containsKey(args[0]) && (sender.getName().equals(getConfig().getString("regions.ownership."+args[0])) || sender.hasPermission("toggleblock.toggle.any"))) {
					List<savedBlock> s = new ArrayList<savedBlock>(bls.get(args[0]));
					// Reverses a copy, so every call places the front-loaded signs after the
					// other blocks.
					Collections.reverse(s);
					for (savedBlock ref : s) {
						int x = ref.getX();
						int y = ref.getY();
						int z = ref.getZ();
						Location l = new Location(Bukkit.getWorld(ref.getWorld()), x, y, z);
						Block b = l.getBlock();
					    b.setTypeId(ref.getID());
					    b.setData(ref.getData());
					    if(b.getType() == Material.SIGN_POST || b.getType() == Material.WALL_SIGN) {
					    	if(!ref.isSign()) continue;
					    	Sign sig = (Sign) b.getState();
					    	sig.setLine(0, ref.getText(0));
					    	sig.setLine(1, ref.getText(1));
					    	sig.setLine(2, ref.getText(2));
					    	sig.setLine(3, ref.getText(3));
					    	sig.update(true);
					    }
					} 
				} else {
					sender.sendMessage("Region may not exist or you may not have permission");
				}
			}
		}

		if (cmd.getName().equalsIgnoreCase("tboff")) {
			if(sender instanceof Player) {
				Player p = (Player) sender;
				if (editors.containsKey(p.getName())) {
					p.sendMessage("You're still in editing mode for region "+ChatColor.YELLOW+editors.get(p.getName()));
					return false;
				}
			} 
			if(args.length == 1) {
				if (bls.containsKey(args[0]) && (sender.getName().equals(getConfig().getString("regions.ownership."+args[0])) || sender.hasPermission("toggleblock.toggle.any"))) {
					// The list is used in stored order without a copy because clearing to air does
					// not reorder it.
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
		if (cmd.getName().equalsIgnoreCase("tbrd")) {
			if(args.length == 0 && sender instanceof Player) {
				Player p = (Player) sender;
			     // A null transparent set makes only air see-through, and the search stops after
			     // 15 blocks.
			     Block b = p.getTargetBlock((Set<Material>) null, 15);
			     Location loca = b.getLocation();
			     String loc = loca.getWorld().getName()+"#"+loca.getX()+"#"+loca.getY()+"#"+loca.getZ();
				if(rbs.containsKey(loc)) {
					// Bindings whose owner is "unknown" can be removed by any sender.
					if(rbs.get(loc).owner.equals(sender.getName()) || rbs.get(loc).owner.equals("unknown")) {
						sender.sendMessage("This block will no longer activate region "+ChatColor.YELLOW+rbs.get(loc).name+ChatColor.WHITE+" when powered.");
						rbs.remove(loc);
					} else {
						sender.sendMessage("This ToggleBlock sign belongs to "+rbs.get(loc).owner);
					}
				} else {
					sender.sendMessage("No such redstone block, sorry :-(");
				}
			} else if(args.length > 0 && args[0].equalsIgnoreCase("#all") && sender.hasPermission("toggleblock.redstone.delete.all")) {
				sender.sendMessage("All cleared");
				rbs.clear();
			} else {
				// Both lines are sent for every other case, including console senders and players
				// who give arguments without the #all permission.
				sender.sendMessage("Usage: /tbrd. Look at the block you want to remove.");
				sender.sendMessage("Only players are supported for this command");
			}
		}

		if (cmd.getName().equalsIgnoreCase("tbr")) {
			if (args.length == 1) {
				if(bls.containsKey(args[0])) {
					// The same owner-or-toggle.any test used by /tbon and /tboff.
					if (!sender.getName().equals(getConfig().getString("regions.ownership."+args[0])) && !sender.hasPermission("toggleblock.toggle.any")) {
						sender.sendMessage("Region may not exist or you may not have permission");
					} else if (sender instanceof Player) {
						Player p = (Player) sender;
					     Block b = p.getTargetBlock((Set<Material>) null, 15);
					     if(b.getType() == Material.SIGN_POST || b.getType() == Material.WALL_SIGN) {
					    	 Location loca = b.getLocation();
					    	 String loc = loca.getWorld().getName()+"#"+loca.getX()+"#"+loca.getY()+"#"+loca.getZ();
					    	 // Binding an already bound sign replaces its earlier binding.
					    	 rbs.put(loc, new redstoneInfo(sender.getName(), args[0]));
							sender.sendMessage("This block will now activate region "+ChatColor.YELLOW+args[0]+ChatColor.WHITE+" when powered.");
					     } else {
					    	 sender.sendMessage("Trigger block must be a sign or a trigger (make sure you're in range!)");
					     }
						
					} else {
						sender.sendMessage("Only players are supported for this command");
					}
				} else {
					sender.sendMessage("Ensure the region exists!");
				}
			} else {
				sender.sendMessage("Usage: /tbr region. Look at the block you want to assign.");
			}
		}

		// Deleting a region leaves its ownership entry in the config and any redstone bindings in
		// rbs; those bindings then trigger the unknown-region broadcast.
		if (cmd.getName().equalsIgnoreCase("tbd")) {
			if (editors.containsKey(sender.getName())) {
				sender.sendMessage("You're still in editing mode for region "+ChatColor.YELLOW+editors.get(sender.getName()));
				return false;
			} 
			if (args.length == 1) {
				if(bls.containsKey(args[0]) ) {
					if (sender.hasPermission("toggleblock.region.delete.any")) {
						bls.remove(args[0]);
						sender.sendMessage("Deleted region "+ChatColor.YELLOW+args[0]);
					} else {
						if(sender.hasPermission("toggleblock.region.delete.own") && sender.getName().equals(getConfig().getString("regions.ownership."+args[0])) ) {
							bls.remove(args[0]);
							sender.sendMessage("Deleted your region "+ChatColor.YELLOW+args[0]);
						} else {
							sender.sendMessage(ChatColor.RED+"This isn't your region (belongs to "+getConfig().getString("regions.ownership."+args[0])+")");
						}
					}
				} else {
					// "#all" is treated as delete-everything only when no region is literally
					// named "#all".
					if(args[0].equalsIgnoreCase("#all") && sender.hasPermission("toggleblock.region.delete.all")) {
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
