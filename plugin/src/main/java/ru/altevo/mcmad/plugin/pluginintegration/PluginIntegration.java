/*
 * Records whether a named plugin is enabled and holds its typed API object; isAvailable stays
 * false until initAccess runs and finds the plugin enabled.
 */
package ru.altevo.mcmad.plugin.pluginintegration;

import org.bukkit.Bukkit;

public class PluginIntegration<T> {
	private String plugin;
	private boolean available = false;
	/**
	 * Never set here, so it stays null unless a subclass assigns it.
	 */
	protected T pluginapi;
	
	public PluginIntegration(String plugin) {
		this.plugin = plugin;
	}

	public void initAccess() {
		if (Bukkit.getServer().getPluginManager().isPluginEnabled(plugin)) {
			available = true;
		} else {
			available = false;
		}
	}
	
	public T getPluginApi() {
		return pluginapi;
	}
	
	public boolean isAvailable() {
		return available;
	}

	public String getPlugin() {
		return plugin;
	}
	
}
