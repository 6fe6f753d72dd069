// Stand-in for the Bukkit server's console, which no registry we reach serves (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;

/**
 * Starts the server on one plugin jar: java -jar stubs.jar <plugin jar>, then one console line at
 * a time from standard input until stop or its end (README lists the lines).
 */
public class Console {
	public static void main(String[] args) throws Exception {
		ClassLoader jar = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Console.class.getClassLoader());
		run(jar, new BufferedReader(new InputStreamReader(System.in, "UTF-8")),
				new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
	}

	/** Enables the plugin that the loader holds, runs the lines, then disables it. */
	public static void run(ClassLoader loader, BufferedReader in, PrintStream out) throws Exception {
		Server server = new Server(loader, out);
		server.enable();
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				line(server, line.trim());
			} catch (RuntimeException e) {
				out.println("Bad line (" + e + "): " + line);
			}
		}
		server.disable();
	}

	static void line(Server server, String line) {
		int colon = line.indexOf(": /");
		if (colon > 0) {
			server.dispatch(server.getPlayer(line.substring(0, colon)), line.substring(colon + 3));
			return;
		} else if (line.startsWith("/")) {
			server.dispatch(server.getConsoleSender(), line.substring(1));
			return;
		}
		String[] a = line.split(" +", 6);
		switch (a[0]) {
		case "":
			break;
		case "op":
			server.getPlayer(a[1]).setOp(true);
			break;
		case "perm":
			server.getPlayer(a[1]).addPermission(a[2]);
			break;
		case "place": {
			Block b = block(a, 2);
			b.setType(Material.valueOf(a[5]));
			// The block keeps its new type whatever the handlers did, unlike a Bukkit server,
			// which undoes a placement whose event a handler cancels.
			fire(server, new BlockPlaceEvent(b, server.getPlayer(a[1])));
			break;
		}
		case "sign": {
			Player p = server.getPlayer(a[1]);
			Block b = block(a, 2);
			b.setType(Material.SIGN_POST);
			fire(server, new BlockPlaceEvent(b, p));
			String[] lines = Arrays.copyOf((a.length > 5 ? a[5] : "").split("\\|", -1), 4);
			for (int i = 0; i < 4; i++) {
				lines[i] = lines[i] == null ? "" : lines[i];
			}
			SignChangeEvent e = new SignChangeEvent(b, p, lines);
			fire(server, e);
			// The event's lines are written to the sign in every case, unlike a Bukkit server,
			// which leaves the sign text unchanged when a handler cancels the event.
			Sign s = (Sign) b.getState();
			for (int i = 0; i < 4; i++) {
				s.setLine(i, e.getLines()[i]);
			}
			s.update(true);
			break;
		}
		case "break": {
			Block b = block(a, 2);
			// The block turns to air after every break event, whatever the handlers did, unlike a
			// Bukkit server, which leaves the block in place when a handler cancels the event.
			fire(server, new BlockBreakEvent(b, server.getPlayer(a[1])));
			b.setType(Material.AIR);
			break;
		}
		case "look":
			server.getPlayer(a[1]).setTargetBlock(block(a, 2));
			break;
		case "power":
			fire(server, new BlockRedstoneEvent(block(a, 1), Integer.parseInt(a[4])));
			break;
		case "set":
			block(a, 1).setType(Material.valueOf(a[4]));
			break;
		case "tick":
			server.getScheduler().tick(Integer.parseInt(a[1]));
			break;
		case "show": {
			Block b = block(a, 1);
			String type = b.getType() != null ? b.getType().name() : String.valueOf(b.getTypeId());
			String text = "";
			if (b.getState() instanceof Sign) {
				Sign s = (Sign) b.getState();
				text = " " + s.getLine(0) + "|" + s.getLine(1) + "|" + s.getLine(2) + "|" + s.getLine(3);
			}
			server.print("show", a[1] + " " + a[2] + " " + a[3] + ": " + type + " data " + b.getData() + text);
			break;
		}
		case "reload":
			server.dispatch(server.getConsoleSender(), "reload");
			break;
		default:
			server.print("CONSOLE", "Unknown line: " + line);
		}
	}

	private static Block block(String[] a, int from) {
		return Bukkit.getWorld("world").getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
	}

	private static void fire(Server server, Event event) {
		server.getPluginManager().callEvent(event);
	}
}
