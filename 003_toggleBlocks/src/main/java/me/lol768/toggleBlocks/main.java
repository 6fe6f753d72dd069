/*
 * Bukkit plugin that records blocks placed by players into named regions and can later rebuild or
 * clear those regions by command. A player enters editing mode with /tb and a region name. While
 * in that mode, each block they place is appended to that region's list. /tbon rewrites every
 * saved block's type id and data, /tboff turns them into air, and /tbd drops the region. The
 * region map is written with Java object streams to tg.bin on disable and read back on enable.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin implements Listener {
Logger log;
/**
 * Maps each region name to its saved blocks in placement order; two entries at the same position
 * both stay, so the later one wins on /tbon.
 */
HashMap<String,List<savedBlock>> bls = new HashMap<String,List<savedBlock>>();
/**
 * Holds the region each player is editing; having a key here is what puts that player in editing
 * mode.
 */
HashMap<Player,String> editors = new HashMap<Player,String>();

public void onEnable(){
    log = Bukkit.getLogger();
    try {
        // If the file is missing or unreadable, this throws and bls keeps the empty map from its
        // field initializer.
        this.bls = (HashMap<String, List<savedBlock>>) load("tg.bin");
    }
    catch(Exception e) {
        log.severe("Couldn't liad toggleBlock data :-(");
        // A file that exists but will not load is kept as tg.bin.bak before onDisable overwrites it.
        if(new File("tg.bin").exists()) {
            try {
                Files.copy(new File("tg.bin").toPath(), new File("tg.bin.bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch(IOException e1) {
                log.severe("Couldn't back up old data..");
            }
        }
    }
    log.info("toggleBlocks has started up...");
    this.getServer().getPluginManager().registerEvents(this, this);

}
	// Saves an object to disk 
    public static void save(Object obj, String path)  throws Exception {
    	    	
    	// try-with-resources closes the file even if writeObject throws; the relative path
    	// resolves against the server's working directory.
    	try (FileOutputStream out = new FileOutputStream(path)) {
    	ObjectOutputStream oos  = 
    			new ObjectOutputStream( 
    					out ); 
    	oos.writeObject(obj); oos.flush(); oos.close(); 
    	}
    	
    }
    // Loads an object from disk 
    public static Object load(String path) throws Exception { 

    	// Returns only the first object in the stream; the caller casts it to the region map.
    	try (FileInputStream in = new FileInputStream(path)) {
    	ObjectInputStream ois  = 
    			new ObjectInputStream(
    					in ); 
    	Object result = ois.readObject(); 
    	ois.close(); return result;     	
    	}
    	
    } 
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e){
    }
    public void onDisable(){
        log = Bukkit.getLogger();

        try {
            // A failed save is only logged, so changes from this session are lost.
            save(this.bls,"tg.bin");

        }catch(Exception e){

            log.severe("Couldn't save toggleBlock data :-(");
        }

        log.info("toggleBlocks has shut down...");

    }
    @EventHandler
    public void onBlock(BlockPlaceEvent e) {
    	// Only placements by players in editing mode are recorded, under the region they chose.
    	if(this.editors.containsKey(e.getPlayer())) {
    		e.getPlayer().sendMessage("Added block to HashMap for region "+this.editors.get(e.getPlayer()));
    		List<savedBlock> f = this.bls.get(this.editors.get(e.getPlayer()));
    		if(f == null) f = new ArrayList<savedBlock>(); // deleted by /tbd while editing
    		f.add(new savedBlock(e.getBlock()));
    		// The put is needed because a list created on the line above is not yet in the map.
    		this.bls.put(this.editors.get(e.getPlayer()),f);
    	}
    }
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if(cmd.getName().equalsIgnoreCase("tb") && sender instanceof Player) {
			Player p = (Player) sender;
			// While editing, /tb leaves the mode whatever arguments are given.
			if(this.editors.containsKey(p)) { p.sendMessage("You've left editing mode for region "+ChatColor.YELLOW+this.editors.get(p)); this.editors.remove(p); } // Toggle editing
			else {
				// Entering needs exactly one argument; an empty list is stored right away so /tbon
				// and /tboff recognise the region before any block is placed.
				if(args.length == 1) { p.sendMessage("You've entered editing mode for region "+ChatColor.YELLOW+args[0]); if(!this.bls.containsKey(args[0])) {
					List<savedBlock> f = new ArrayList<savedBlock>();
					this.bls.put(args[0],f);
					}
				this.editors.put(p, args[0]);
				}
				else { p.sendMessage("Malformed command. Please supply region"); }
			}
		}
		// An unknown region is ignored here without a message, unlike /tboff.
		if(cmd.getName().equalsIgnoreCase("tbon") && args.length == 1) {
    		if(this.bls.containsKey(args[0])) {
    		List<savedBlock> s = this.bls.get(args[0]);
    		Iterator<savedBlock> i = s.iterator();
    		
            while (i.hasNext()) {
                savedBlock ref = i.next();
                int x = ref.getX(); int y = ref.getY(); int z = ref.getZ(); Location l = new Location(Bukkit.getWorld(ref.getWorld()),x,y,z); Block b = l.getBlock(); b.setTypeId(ref.getID()); b.setData(ref.getData());
            }
    		}
    		
    	}
		if(cmd.getName().equalsIgnoreCase("tboff") && args.length == 1) {
			
			// Blocks are set to air but stay in the list, so a later /tbon can restore them.
			if(this.bls.containsKey(args[0])) { List<savedBlock> s = this.bls.get(args[0]); Iterator<savedBlock> i = s.iterator(); while(i.hasNext()) { savedBlock ref = i.next(); int x = ref.getX(); int y = ref.getY(); int z = ref.getZ(); Location l = new Location(Bukkit.getWorld(ref.getWorld()),x,y,z); l.getBlock().setType(Material.AIR); }}
			else { sender.sendMessage("Bad region?"); }
		}
		if(cmd.getName().equalsIgnoreCase("tbd") && args.length == 1) {
			// Editors of a deleted region stay in editing mode; their next placement recreates the
			// list.
			if(this.bls.containsKey(args[0])) { bls.remove(args[0]); sender.sendMessage("Deleted region");  }
			else { sender.sendMessage("Bad region?"); }
			
		}
		// Always returns true, so Bukkit never prints the command's usage text.
		return true; }

}
