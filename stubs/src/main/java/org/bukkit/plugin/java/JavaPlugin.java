package org.bukkit.plugin.java;

import java.io.File;

// Stand-in for Bukkit's JavaPlugin: only what LogReader and the stand-in server call.
public abstract class JavaPlugin {
	private File dataFolder;

	public void init(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	public File getDataFolder() {
		return this.dataFolder;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}
}
