/*
 * Each test starts a Server in a temporary folder that loads the plug-in from target/classes,
 * sometimes after rewriting the bundled config.yml by plain text replacement. The test then feeds
 * it typed lines such as join, chat, wait and reload. Everything the server prints lands in one
 * buffer, and run hands back only the part printed since its previous call, so each assertion sees
 * just the effect of its own lines. The helpers pull the newest captcha out of that text and count
 * occurrences. After each test the server is disabled so its listeners and scheduled tasks stop.
 */
package me.calvolor.antispam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each feature of the plug-in, loaded from plugin.yml by the stand-in server and driven by typed lines.
 */
public class AntiSpamTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;
	/**
	 * Number of characters of output already returned by run; it only grows, so substring(seen) is
	 * exactly the fresh part.
	 */
	private int seen;

	/**
	 * Writes config.yml as the bundled one with each pair of texts replaced.
	 */
	private void writeConfig(String... edits) throws Exception {
		String config = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), StandardCharsets.UTF_8);
		// Edits come as old and new pairs, and an odd count throws on edits[i + 1]; replace
		// changes every occurrence of the old text, not one YAML key.
		for(int i = 0; i < edits.length; i += 2) {
			config = config.replace(edits[i], edits[i + 1]);
		}
		// The temporary root starts empty, so plugins/AntiSpam must exist before the write;
		// Server.load points the plug-in at this same folder, which assumes plugin.yml names it
		// AntiSpam.
		dataFile("config.yml").getParentFile().mkdirs();
		Files.write(dataFile("config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
	}

	private File dataFile(String name) {
		return new File(folder.getRoot(), "plugins/AntiSpam/" + name);
	}

	/**
	 * Starts a server that loads the plug-in from target/classes, with config.yml edited when edits
	 * are given.
	 */
	private void start(String... edits) throws Exception {
		// With no edits no config.yml is written, so the plug-in produces its own on enable.
		if(edits.length > 0) {
			writeConfig(edits);
		}
		// Autoflush pushes every println into the buffer before run reads it.
		server = new Server(folder.getRoot(), new PrintStream(output, true, "UTF-8"));
		server.load(new File("target/classes"));
	}

	/**
	 * Runs the lines and returns what the server printed since the last call.
	 */
	private String run(String... lines) throws Exception {
		for(String line: lines) {
			server.run(line);
		}
		// The whole buffer is decoded each time; if the first call saw 30 characters and 12 more
		// are printed, the next call returns characters 30 to 41.
		String all = output.toString("UTF-8");
		String fresh = all.substring(seen);
		seen = all.length();
		return fresh;
	}

	/**
	 * The last captcha that the player was sent in out.
	 */
	private static String captcha(String out, String player) {
		// The match starts at "[to player] ", and [^\[] keeps it inside one message, since the
		// next message starts with "[". It ends at the red underlined lowercase word; the loop
		// keeps the last match, and null means none was sent.
		Matcher matcher = Pattern.compile("\\[to " + player + "\\] [^\\[]*?\u00A7c\u00A7n([a-z]+)").matcher(out);
		String found = null;
		while(matcher.find()) {
			found = matcher.group(1);
		}
		return found;
	}

	private static int count(String out, String text) {
		// A limit of -1 keeps trailing empty pieces, so "x,y," split on "," gives 3 pieces and a
		// count of 2; quote makes texts such as "<bob>" literal.
		return out.split(Pattern.quote(text), -1).length - 1;
	}

	/**
	 * Sends a message three times and passes a tick, so the captcha is sent.
	 */
	private String spam(String player, String message) throws Exception {
		return run("chat " + player + " " + message, "chat " + player + " " + message, "chat " + player + " " + message, "wait 1");
	}

	/**
	 * Starts with the bundled config.yml and has bob spam until he is sent a captcha, which it returns.
	 */
	private String startWithBobCaptchad() throws Exception {
		start();
		run("join bob 127.0.0.2 0 64 0");
		return captcha(spam("bob", "ads"), "bob");
	}

	@After
	public void stop() {
		// Server stays null when start failed before creating it.
		if(server != null) {
			server.disable();
		}
	}

	@Test
	public void enableWritesDefaultsKeepsEditedMessagesAndDisables() throws Exception {
		dataFile("").mkdirs();
		Files.write(dataFile("messages.yml").toPath(), "no-range: Nobody is near\n".getBytes(StandardCharsets.UTF_8));
		start();
		assertTrue(run().contains("[AntiSpam] has been enabled."));
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), StandardCharsets.UTF_8), new String(Files.readAllBytes(dataFile("config.yml").toPath()), StandardCharsets.UTF_8));
		YamlConfiguration messages = YamlConfiguration.loadConfiguration(dataFile("messages.yml"));
		// The edited no-range line survives while missing defaults such as mutecommand are filled
		// in.
		assertEquals(10, messages.getKeys(false).size());
		assertEquals("Nobody is near", messages.getString("no-range"));
		assertEquals("mute {player} 10", messages.getString("mutecommand"));
		assertTrue(run("join alice 127.0.0.2 0 64 0", "chat alice /mutenear 5").contains("[to alice] Nobody is near"));
		server.disable();
		assertTrue(run().contains("[AntiSpam] has been disabled."));
	}

	@Test
	public void loginsPerAddressAreLimitedUntilOneQuits() throws Exception {
		start("max-logins-per-ip: 3", "max-logins-per-ip: 2");
		String out = run("join a 127.0.0.2 0 64 0", "join b 127.0.0.2 0 64 0", "join c 127.0.0.2 0 64 0", "join d 127.0.0.3 0 64 0");
		assertTrue(out.contains("c could not log in: Sorry, too many players are currently connected from your IP address."));
		assertTrue(out.contains("b joined the game") && out.contains("d joined the game"));
		assertTrue(run("quit a", "join c 127.0.0.2 0 64 0").contains("c joined the game"));
	}

	@Test
	public void noLoginLimitAtZeroAndReloadKicksPlayersOverTheLimit() throws Exception {
		// Zero turns the limit off; after reloading with 2, only c, the one over the limit, is
		// kicked.
		start("max-logins-per-ip: 3", "max-logins-per-ip: 0");
		assertEquals(3, count(run("join a 127.0.0.2 0 64 0", "join b 127.0.0.2 0 64 0", "join c 127.0.0.2 0 64 0"), "joined the game"));
		writeConfig("max-logins-per-ip: 3", "max-logins-per-ip: 2");
		String out = run("reload");
		assertTrue(out.contains("c was kicked: Sorry, too many players"));
		assertEquals(1, count(out, "was kicked"));
	}

	@Test
	public void repeatedMessageIsFlaggedAndBlockedForEveryone() throws Exception {
		start();
		run("join bob 127.0.0.2 0 64 0", "join carl 127.0.0.3 0 64 0");
		// The second line differs only by spaces yet counts as a repeat; the first two are printed
		// and the third is blocked.
		String out = run("chat bob buy gold", "chat bob  buy gold ", "chat bob buy gold", "wait 1");
		assertEquals(2, count(out, "<bob>"));
		assertTrue(out.contains("[AntiSpam] The chat message 'buy gold' has been flagged as spam."));
		assertTrue(out.contains("[to bob] \u00A7c\u00A7lERROR\n\u00A7cYour chat message was blocked"));
		// Carl never sent this text, yet it is blocked on his first try.
		out = run("chat carl buy gold", "wait 1");
		assertFalse(out.contains("<carl>"));
		assertTrue(out.contains("[to carl] \u00A7c\u00A7lERROR\n\u00A7cYour chat message was blocked"));
	}

	@Test
	public void gapsOperatorsAndSolvedPlayersAreNotCaptchad() throws Exception {
		start("max-linkage-seconds: 5", "max-linkage-seconds: 1");
		run("join bob 127.0.0.2 0 64 0", "join admin 127.0.0.3 0 64 0", "op admin");
		for(int i = 0; i < 3; i++) {
			assertTrue(run("chat bob slow", "wait 30").contains("<bob> slow"));
		}
		// Three quick repeats from an operator are neither blocked nor flagged.
		String out = spam("admin", "hi");
		assertEquals(3, count(out, "<admin> hi"));
		assertFalse(out.contains("flagged"));
		String captcha = captcha(spam("bob", "spam"), "bob");
		assertTrue(run("chat bob " + captcha).contains("[to bob] \u00A7aThank you"));
		// Once solved, bob's repeat is refused with a notice instead of a new captcha.
		out = run("chat bob spam", "wait 1");
		assertTrue(out.contains("[to bob] \u00A7cSorry, that chat message has been temporarily flagged as spam."));
		assertFalse(out.contains("<bob>") || out.contains("ERROR"));
		assertTrue(run("chat admin spam").contains("<admin> spam"));
	}

	@Test
	public void disabledSpamDetectionBlocksNothing() throws Exception {
		start("enabled: true", "enabled: false");
		run("join bob 127.0.0.2 0 64 0");
		String out = spam("bob", "again");
		assertEquals(3, count(out, "<bob> again"));
		assertFalse(out.contains("[to bob]"));
	}

	@Test
	public void captchaTypedBackInAnyFormUnmutes() throws Exception {
		start();
		run("join bob 127.0.0.2 0 64 0", "join carl 127.0.0.3 0 64 0");
		String out = spam("bob", "free stuff") + run("chat carl free stuff", "wait 1");
		String bobs = captcha(out, "bob");
		String carls = captcha(out, "carl");
		// Extra spaces, upper case and a leading slash still count as the right answer.
		assertTrue(run("chat bob   " + bobs.toUpperCase() + " ").contains("[to bob] \u00A7aThank you for proving that you are not a spammer."));
		assertTrue(run("chat carl /" + carls).contains("[to carl] \u00A7aThank you"));
		assertTrue(run("chat bob hello").contains("<bob> hello"));
	}

	@Test
	public void wrongAnswersCountDownThenMute() throws Exception {
		String first = startWithBobCaptchad();
		String out = run("chat bob hello");
		assertFalse(out.contains("<bob>"));
		assertTrue(out.contains("You have \u00A7n2\u00A7c tries left."));
		assertNotEquals(null, captcha(out, "bob"));
		// A command counts as a wrong answer and does not run, so no range error appears.
		out = run("chat bob /mutenear 5");
		assertFalse(out.contains("No players"));
		assertTrue(out.contains("You have \u00A7n1\u00A7c tries left."));
		// The first captcha was replaced after the first miss, so resending it is the third miss.
		// The mute command appears only within the next 4 ticks, not in the first one.
		out = run("chat bob " + first, "wait 1");
		assertTrue(out.contains("[to bob] \u00A7c\u00A7lERROR\n\u00A7cSorry, that is incorrect. You have been permanently muted"));
		assertFalse(out.contains("CONSOLE ran"));
		assertTrue(run("wait 4").contains("CONSOLE ran: mute bob 10"));
	}

	@Test
	public void playerWhoRejoinsWithACaptchaPendingGetsANewOne() throws Exception {
		String old = startWithBobCaptchad();
		// Nothing is sent for 9 ticks after rejoining; at the tenth a fresh captcha arrives with
		// all 3 tries, and the old answer then counts as wrong.
		String out = run("quit bob", "join bob 127.0.0.2 0 64 0", "wait 9");
		assertFalse(out.contains("[to bob]"));
		out = run("wait 1");
		assertTrue(out.contains("[to bob] \u00A7c\u00A7lERROR\n\u00A7cWhat you entered was incorrect\nYou have \u00A7n3\u00A7c tries left."));
		assertTrue(run("chat bob " + old).contains("You have \u00A7n2\u00A7c tries left."));
	}

	@Test
	public void areaCommandsActOnNearbyPlayersButTheSenderAndOperators() throws Exception {
		start();
		// Admin stands at 0,64,0. Near (3 off on x and z) and above (8 up, 5 off on z) are hit, so
		// height reaches past the radius. Far (20 on x), high (16 up), the operator oper and admin
		// himself are skipped, giving 2 mutes.
		run("join admin 127.0.0.2 0 64 0", "op admin", "join near 127.0.0.3 3 64 -3", "join above 127.0.0.4 0 72 5",
				"join oper 127.0.0.5 1 64 1", "op oper", "join far 127.0.0.6 20 64 0", "join high 127.0.0.7 0 80 0");
		String out = run("chat admin /mutenear 5");
		assertTrue(out.contains("CONSOLE ran: mute near 10") && out.contains("CONSOLE ran: mute above 10"));
		assertEquals(2, count(out, "CONSOLE ran"));
		assertTrue(out.contains("[to admin] \u00A77[AntiSpam] Muted player \u00A7cnear"));
		assertTrue(run("chat admin /kicknear 5").contains("CONSOLE ran: kick near Kicked by an Admin"));
		assertTrue(run("chat admin /bannear 5").contains("CONSOLE ran: ban above"));
	}

	@Test
	public void areaCommandErrors() throws Exception {
		start();
		run("join admin 127.0.0.2 0 64 0", "join far 127.0.0.3 20 64 0");
		assertTrue(run("chat admin /mutenear 1").contains("[to admin] \u00A7cNo players are within that range"));
		assertTrue(run("chat admin /mutenear abc").contains("[to admin] \u00A7cThe number you entered is invalid"));
		// A console line reaches dispatchCommand with the console as sender.
		assertTrue(run("mutenear 5").contains("\u00A7cOnly players can run this command"));
		// Missing or extra arguments make the executor return false, so Command.execute sends the
		// usage with the label filled in.
		assertTrue(run("chat admin /mutenear").contains("[to admin] /mutenear <radius>"));
		assertTrue(run("chat admin /kicknear 5 6").contains("[to admin] /kicknear <radius>"));
	}
}
