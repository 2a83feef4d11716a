/*
 * Serves the server's latest.log to any client that connects on a configured TCP port, either as a
 * styled HTML page or as plain text. onEnable fills in missing config keys, copies their values
 * into fields, opens the ServerSocket and starts a listener thread that handles one connection at
 * a time. Each connection gets the whole log from its first line, and then the socket is closed.
 * When blocking is on, noContiene drops lines before they are written. onDisable closes the
 * socket, which ends the listener's loop.
 */
package org.quadebex.logreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LogReader extends JavaPlugin {
	private boolean html;
	private boolean blockLines;
	private File pluginFolder;
	private File log;
	private ServerSocket serverSocket;
	private List<String> blockLinesIfContains;
	private String background;
	private String backgroundLog;
	private String headerOpacity;
	private String mappedOpacity;
	private String family;
	private String size;
	private String color;

	public void onEnable() {
		this.pluginFolder = getDataFolder();
		YamlConfiguration configuration = new YamlConfiguration();
		if (!pluginFolder.exists())
			pluginFolder.mkdir();
		try {
			File configFile = new File(pluginFolder + "/config.yml");
			if (!configFile.exists()) {
				configFile.createNewFile();
			}
			// Goes up three levels from config.yml to the server root, e.g.
			// root/plugins/LogReader/config.yml becomes root/logs/latest.log.
			log = new File(
					new File(configFile.getAbsolutePath()).getParentFile().getParentFile().getParentFile()
							+ "/logs/latest.log");
			configuration.load(configFile);
			// Only missing keys get defaults, so values the user edited are kept, and the save
			// below writes every key back to the file.
			if (!configuration.contains("Port")) {
				configuration.set("Port", 2011);
			}
			if (!configuration.contains("UseHTML")) {
				configuration.set("UseHTML", true);
			}
			if (!configuration.contains("Blocker.BlockLines")) {
				configuration.set("Blocker.BlockLines", false);
			}
			if (!configuration.contains("Blocker.BlockLinesIfContains")) {
				configuration.set("Blocker.BlockLinesIfContains", Arrays.asList("Authme", "login", "password"));
			}
			if (!configuration.contains("HTML.background")) {
				configuration.set("HTML.background", "#FFFFFF");
			}
			if (!configuration.contains("HTML.backgroundLog")) {
				configuration.set("HTML.backgroundLog", "#EFFBFB");
			}
			if (!configuration.contains("HTML.headerOpacity")) {
				configuration.set("HTML.headerOpacity", "80");
			}
			if (!configuration.contains("HTML.fontFamily")) {
				configuration.set("HTML.fontFamily", "Arial");
			}
			if (!configuration.contains("HTML.fontSize")) {
				configuration.set("HTML.fontSize", "16");
			}
			if (!configuration.contains("HTML.fontColor")) {
				configuration.set("HTML.fontColor", "#000000");
			}
			configuration.save(configFile);
			this.html = configuration.getBoolean("UseHTML");
			this.blockLines = configuration.getBoolean("Blocker.BlockLines");
			this.blockLinesIfContains = configuration.getStringList("Blocker.BlockLinesIfContains");
			// If the port cannot be bound, the exception is caught at the end of onEnable, so the
			// remaining fields stay unset and no listener thread starts.
			this.serverSocket = new ServerSocket(configuration.getInt("Port"));
			this.background = configuration.getString("HTML.background");
			this.backgroundLog = configuration.getString("HTML.backgroundLog");
			this.headerOpacity = configuration.getString("HTML.headerOpacity");
			this.size = configuration.getString("HTML.fontSize");
			this.color = configuration.getString("HTML.fontColor");
			// Turns a percentage string into a CSS opacity: "80" becomes "0.80", "5" becomes
			// "0.05", and anything above 99 becomes "1". A non-numeric value throws here, so
			// onEnable stops and no listener starts.
			if (Integer.valueOf(headerOpacity) > 99) {
				this.mappedOpacity = "1";
			} else {
				this.mappedOpacity = "0." + (headerOpacity.length() < 2 ? "0" : "") + headerOpacity;
			}
			this.family = configuration.getString("HTML.fontFamily");
			new Thread("Device Listener") {
				public void run() {
					// If handling one connection throws, this outer loop logs the error and goes
					// back to accepting, as long as the socket is still open.
					while (!serverSocket.isClosed()) try {
						Socket socket = null;
						while ((socket = serverSocket.accept()) != null) {
							if (html) {
								BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
								String header = null;
								// Reads and discards request headers up to the blank line; the
								// request path is ignored, so every request gets the same page.
								while ((header = request.readLine()) != null && !header.isEmpty()) {
								}
								PrintWriter w = new PrintWriter(socket.getOutputStream(), true);
								// The status line and header are written by hand with CRLF
								// endings. With HTTP/1.0 and no Content-Length, closing the socket
								// marks the end of the body.
								w.print("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n");
								// The page header is a fixed, translucent table whose opacity
								// comes from mappedOpacity, with the raw percentage in the filter
								// rule. The log table sits 120px below it and uses the configured
								// font and colors.
								w.println("<html>" + "<head>"
										+ "<link rel=\"shortcut icon\" href=\"https://i.imgur.com/AhJ2KsB.png\"/>"
										+ "<title>Read the log: latest.log</title>" + "<style>" + ".l{"
										+ "font-family:" + family + ";" + "font-size:" + size + ";" + "color:" + color
										+ ";" + "}" + ".o{" + "opacity:" + mappedOpacity + ";" + "filter:alpha(opacity="
										+ headerOpacity + ");" + "top:0px;" + "width:100%;" + "position:fixed;"
										+ "background-color:#FAFAFA;" + "z-index:2;" + "}" + "body{"
										+ "background-color:" + background + ";" + "}" + "h1{" + "font-size:40;"
										+ "font-family:Calibri" + ";" + "text-align:center;" + "color:#585858;"
										+ "}" + ".log{" + "-webkit-border-radius:10px;" + "-moz-border-radius:10px;"
										+ "border-radius:10px;" + "top:120px;" + "left:5%;" + "background-color:"
										+ backgroundLog + ";" + "position:relative;" + "width:90%;" + "z-index:1;"
										+ "}" + "</style>" + "</head>" + "<body>"
										+ "<table class=\"o\"><tr><td><img src=\"https://i.imgur.com/AhJ2KsB.png\"/ "
										+ "style=\"height:68px;width:68px;float:left;\">"
										+ "<a href=\"https://payments.example/donate\"><img src=\"https://www.spigotmc.org/attachments/paypal-donate-button-image-png.162453/\" "
										+ "style=\"float:right;width:122.4;height:68;\"/></a>"
										+ "<h1>LogReader</h1></tr></td></table>"
										+ "<table class=\"log\"><tr><td class=\"l\">");
								// The file is opened again for each request, so every response
								// shows the log as it is at that moment.
								BufferedReader r = new BufferedReader(new FileReader(log));
								String line = null;
								if (!blockLines) {
									while ((line = r.readLine()) != null) {
										w.println(escapeHtml(line) + "<br>");
									}
								} else {
									while ((line = r.readLine()) != null) {
										if (noContiene(line)) {
											w.println(escapeHtml(line) + "<br>");
										}
									}
								}
								r.close();
								w.println("</td></tr></table>" + "</body>" + "</html>");
								w.close();
							} else {
								// Plain mode writes lines unescaped and does not read the request.
								BufferedReader r = new BufferedReader(new FileReader(log));
								PrintWriter w = new PrintWriter(socket.getOutputStream(), true);
								String line = null;
								if (!blockLines) {
									while ((line = r.readLine()) != null) {
										w.println(line);
									}
								} else {
									while ((line = r.readLine()) != null) {
										if (noContiene(line)) {
											w.println(line);
										}
									}
								}
								r.close();
								w.close();
							}
							socket.close();
						}
						serverSocket.close();
					} catch (Exception exx) {
						exx.printStackTrace();
					}
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closing the socket makes the listener's pending accept throw, after which its loop sees the
	 * closed socket and exits.
	 */
	public void onDisable() {
		try {
			if (serverSocket != null && !serverSocket.isClosed()) {
				serverSocket.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Log lines may contain player input, so they are escaped before being embedded in the page
	private static String escapeHtml(String text) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again; "a<b" becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Returns true only if the line contains none of the configured strings. The match is
	 * case-sensitive, so "login" does not block "Login". With an empty list, every line passes.
	 */
	private boolean noContiene(String line) {
		for (String str : blockLinesIfContains) {
			if (line.contains(str)) {
				return false;
			}
		}
		return true;
	}
}
