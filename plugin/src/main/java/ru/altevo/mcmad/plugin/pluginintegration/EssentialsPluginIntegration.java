/*
 * Ties the generic integration to the plugin named "Essentials": once the base check finds it
 * enabled, it fetches that plugin, casts it to Essentials and logs it.
 */
package ru.altevo.mcmad.plugin.pluginintegration;

import com.earth2me.essentials.Essentials;

import org.bukkit.Bukkit;

import ru.altevo.mcmad.plugin.MCMAD;

public class EssentialsPluginIntegration extends PluginIntegration<Essentials> {

	public EssentialsPluginIntegration() {
		super("Essentials");
	}
	
	@Override
	public void initAccess() {
		// Runs first so that isAvailable reflects the plugin's current enabled state.
		super.initAccess();
		if (isAvailable()) {
			pluginapi = (Essentials)Bukkit.getServer().getPluginManager().getPlugin(getPlugin());
			MCMAD.instance.log.info(pluginapi.toString());
		}
	}

}
