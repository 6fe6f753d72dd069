package me.lol768.toggleBlocks;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Before;

import standin.Console;

/**
 * Each test starts from a clean server folder (Surefire runs in target/server) and starts the part
 * as the start command does: plugin.yml and main from the class path.
 */
public class ServerFolder {
	static final String Y = "\u00a7e", W = "\u00a7f";
	/** Steve, an operator, builds the region house: stone at 0 64 0 and dirt at 1 64 0. */
	static final String HOUSE = "op Steve\nSteve: /tb house\nplace Steve 0 64 0 STONE\nplace Steve 1 64 0 DIRT\ntick 2\nSteve: /tb";
	/** Steve makes the sign at 5 64 5 a trigger of house. */
	static final String TRIGGER = "sign Steve 5 64 5 |||\nlook Steve 5 64 5\nSteve: /tbr house";

	@Before
	public void cleanServerFolder() {
		for (String name : new String[] { "tg.bin", "tg.bin.bak", "tgr.bin", "plugins" }) {
			delete(new File(name));
		}
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** One start: the console lines, then stop. Returns all that the server printed. */
	static String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Console.run(ServerFolder.class.getClassLoader(), new BufferedReader(new StringReader(String.join("\n", lines))),
				new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	/** Each expected text is printed, after the one before it. */
	static void assertInOrder(String output, String... expected) {
		int at = 0;
		for (String text : expected) {
			at = output.indexOf(text, at);
			assertTrue("missing or out of order: " + text + "\n" + output, at >= 0);
			at += text.length();
		}
	}
}
