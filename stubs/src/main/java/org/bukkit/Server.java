// Stand-in for the Bukkit server API, which no registry we reach serves (see README).
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: one world, its players, and one plugin loaded from the plugin.yml that the given
 * class loader holds. Every message, broadcast and log line goes to one stream.
 */
public class Server {
	final World world = new World("world");
	final Logger logger = Logger.getAnonymousLogger();
	private final PrintStream out;
	private final ClassLoader loader;
	private final Map<String, Object> description;
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final CommandSender console = new CommandSender("CONSOLE", true);
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private JavaPlugin plugin;

	public Server(ClassLoader loader, PrintStream out) throws IOException {
		this.loader = loader;
		this.out = out;
		Bukkit.server = this;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) {
				print(r.getLevel().toString(), r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
			}

			public void flush() {
			}

			public void close() {
			}
		});
		InputStream in = loader.getResourceAsStream("plugin.yml");
		try {
			description = new Yaml().load(in);
		} finally {
			in.close();
		}
	}

	public String getPluginName() {
		return (String) description.get("name");
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public void print(String to, String message) {
		out.println("[" + to + "] " + message);
	}

	/** A fresh instance of the plugin's main class, then its onEnable. */
	public void enable() {
		try {
			plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		plugin.onEnable();
	}

	/** onDisable, then the plugin's listeners and tasks are dropped. */
	public void disable() {
		plugin.onDisable();
		pluginManager.clear();
		scheduler.clear();
	}

	/** The named player, who joins when first named. */
	public Player getPlayer(String name) {
		Player p = players.get(name);
		if (p == null) {
			players.put(name, p = new Player(name));
			pluginManager.callEvent(new PlayerJoinEvent(p));
		}
		return p;
	}

	/** Runs a command line (without its slash) for the sender, as typed in chat or at the console. */
	@SuppressWarnings("unchecked")
	public boolean dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		String name = words[0].toLowerCase();
		Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
		if (name.equals("reload")) {
			disable();
			enable();
			logger.info("Reload complete.");
			return true;
		}
		if (commands == null || !commands.containsKey(name)) {
			sender.sendMessage("Unknown command: /" + name);
			return false;
		}
		JavaPlugin target = plugin;
		try {
			if (!target.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length))) {
				sender.sendMessage(String.valueOf(commands.get(name).get("usage")));
			}
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Error in command /" + line, e);
			sender.sendMessage("An internal error occurred while performing this command");
		}
		return true;
	}
}
