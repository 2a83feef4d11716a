package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

// Stand-in for the server that hosts Bukkit plug-ins, the host's part only: started in a server folder, it
// enables each jar of plugins/, logs its console to logs/latest.log, and disables them on "stop".
public class StandInServer {
	private static PrintWriter log;

	public static void main(String[] args) throws Exception {
		File folder = new File(".");
		new File(folder, "logs").mkdirs();
		log = new PrintWriter(new FileWriter(new File(folder, "logs/latest.log"), true), true);
		List<JavaPlugin> plugins = new ArrayList<>();
		File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			say("Enabling " + jar.getName());
			plugins.add(enable(jar, folder));
		}
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.equals("stop")) {
			say(line);
		}
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
	}

	private static void say(String line) {
		System.out.println(line);
		log.println(line);
	}

	// Loads the plug-in of a jar (or classes folder) by its plugin.yml, hands it plugins/<name> and enables it.
	public static JavaPlugin enable(File jar, File folder) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new File(folder, "plugins/" + description.get("name")));
		plugin.onEnable();
		return plugin;
	}
}
