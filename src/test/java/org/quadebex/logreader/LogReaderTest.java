/*
 * Runs the plugin compiled into target/classes through StandInServer.enable and checks it over a
 * real socket. Each test writes config.yml and logs/latest.log into a temporary server folder,
 * then enables the plugin with start(). It then sends a request with read() and checks the reply.
 * The @After method disables the plugin so that its port is released before the next test.
 */
package org.quadebex.logreader;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.StandInServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final String GET = "GET / HTTP/1.0\r\n\r\n";
	private JavaPlugin plugin;
	private int port;

	// A server folder with config.yml, a free port and log, enabled as the stand-in server does it
	private File start(String config, String log) throws Exception {
		// Binding port 0 makes the OS pick a free port; the socket is closed at once so the plugin
		// can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			this.port = free.getLocalPort();
		}
		File folder = this.tmp.getRoot();
		new File(folder, "plugins/LogReader").mkdirs();
		new File(folder, "logs").mkdirs();
		// The Port line comes first and the test's own keys are appended after it, so every config
		// carries the chosen port.
		Files.writeString(new File(folder, "plugins/LogReader/config.yml").toPath(), "Port: " + this.port + "\n" + config);
		Files.writeString(new File(folder, "logs/latest.log").toPath(), log);
		// The files go under plugins/LogReader because enable hands the plugin plugins/<name>,
		// where the name comes from plugin.yml.
		this.plugin = StandInServer.enable(new File("target/classes"), folder);
		return folder;
	}

	private String read(String request) throws Exception {
		try (Socket socket = new Socket()) {
			// A 4096-byte buffer makes a larger page arrive in several reads. The 1000 lines of
			// "d" later make about 6000 bytes of "d<br>\n", so the whole page must still get
			// through.
			socket.setReceiveBufferSize(4096);
			socket.connect(new InetSocketAddress("localhost", this.port));
			socket.getOutputStream().write(request.getBytes());
			Thread.sleep(200); // then reads slowly, as over a network
			// readAllBytes returns only once the plugin closes the connection, so every check
			// depends on it closing after the reply.
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	@After
	public void stop() {
		this.plugin.onDisable();
	}

	@Test
	public void servesTheLogAsAnEscapedHtmlPageReadAfresh() throws Exception {
		File folder = start("", "a <b> & \"c\"\n");
		String page = read(GET);
		assertTrue(page.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html>"));
		assertTrue(page.contains("<title>Read the log: latest.log</title>"));
		// The default headerOpacity of '80' becomes 0.80 for opacity and 80 for the alpha filter.
		assertTrue(page.contains(".l{font-family:Arial;font-size:16;color:#000000;}.o{opacity:0.80;filter:alpha(opacity=80);"));
		assertTrue(page.contains("body{background-color:#FFFFFF;}"));
		assertTrue(page.contains("background-color:#EFFBFB;"));
		assertTrue(page.endsWith("a &lt;b&gt; &amp; &quot;c&quot;<br>\n</td></tr></table></body></html>\n"));
		// Rewriting the log and asking again shows that the file is read on each request, not kept
		// from enable.
		Files.writeString(new File(folder, "logs/latest.log").toPath(), "d\n".repeat(1000));
		assertTrue(read(GET).endsWith("d<br>\n</td></tr></table></body></html>\n"));
	}

	@Test
	public void blocksLinesOfThePageAndFullOpacityAbove99() throws Exception {
		// With BlockLines on and the default words Authme, login and password, the first and third
		// lines are dropped. A headerOpacity of 100 gives opacity:1.
		start("Blocker:\n  BlockLines: true\nHTML:\n  headerOpacity: 100\n", "Authme x\nkept\nmy password\n");
		String page = read(GET);
		assertTrue(page.contains("opacity:1;"));
		assertTrue(page.contains("\">\nkept<br>\n</td>"));
	}

	@Test
	public void servesPlainLinesLeavingOutBlockedOnes() throws Exception {
		start("UseHTML: false\n", "a <b>\nlogin y\n");
		// An empty request is enough here: with UseHTML off, the raw lines come back unescaped,
		// and since blocking is off by default "login y" stays.
		assertEquals("a <b>\nlogin y\n", read(""));
		this.plugin.onDisable();
		// A list of [x] replaces the default words, so "login y" now survives and "a x" is
		// dropped.
		start("UseHTML: false\nBlocker:\n  BlockLines: true\n  BlockLinesIfContains: [x]\n", "a x\nlogin y\n");
		assertEquals("login y\n", read(""));
	}

	@Test
	public void writesDefaultsAndKeepsWhatTheAdminSet() throws Exception {
		// No config exists yet, so enabling writes the full set of defaults, shown below exactly
		// as saved.
		File folder = this.tmp.getRoot();
		new File(folder, "plugins").mkdirs();
		this.plugin = StandInServer.enable(new File("target/classes"), folder);
		this.plugin.onDisable();
		File config = new File(folder, "plugins/LogReader/config.yml");
		assertEquals("Port: 2011\nUseHTML: true\nBlocker:\n  BlockLines: false\n  BlockLinesIfContains:\n  - Authme\n  - login\n"
				+ "  - password\nHTML:\n  background: '#FFFFFF'\n  backgroundLog: '#EFFBFB'\n  headerOpacity: '80'\n"
				+ "  fontFamily: Arial\n  fontSize: '16'\n  fontColor: '#000000'\n", Files.readString(config.toPath()));
		// The admin's fontSize of 18 must stay first in HTML, with the missing keys appended after
		// it in default order.
		start("UseHTML: false\nHTML:\n  fontSize: 18\n", "line\n");
		assertEquals("line\n", read(""));
		assertTrue(Files.readString(config.toPath()).contains("HTML:\n  fontSize: 18\n  background: '#FFFFFF'\n  backgroundLog: '#EFFBFB'\n"
				+ "  headerOpacity: '80'\n  fontFamily: Arial\n  fontColor: '#000000'\n"));
	}

	@Test
	public void disableClosesThePort() throws Exception {
		start("", "");
		this.plugin.onDisable();
		Thread.sleep(1000); // a blocked accept() lets the socket go only when its thread wakes
		try {
			// Once the plugin is disabled nothing listens on the port, so connecting must throw
			// ConnectException.
			read("");
			fail();
		} catch (ConnectException expected) {
		}
	}
}
