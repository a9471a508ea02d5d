package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in of Bukkit's PluginManager: loads plug-ins through one class loader that they share,
 * enables and disables them, and passes events to their listeners.
 */
public class PluginManager {
    private final File pluginsFolder;
    private final BukkitScheduler scheduler;
    private final Logger logger;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /**
     * One loader serves all plug-ins here, unlike Bukkit, which gives each plug-in its own class
     * loader.
     */
    private final SharedClassLoader classLoader = new SharedClassLoader();

    private static class SharedClassLoader extends URLClassLoader {
        SharedClassLoader() {
            super(new URL[0], PluginManager.class.getClassLoader());
        }

        @Override
        protected void addURL(URL url) {
            super.addURL(url);
        }
    }

    private static class Registration {
        final Plugin plugin;
        final Listener listener;
        final Method method;

        Registration(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
        }
    }

    public PluginManager(File pluginsFolder, BukkitScheduler scheduler, Logger logger) {
        this.pluginsFolder = pluginsFolder;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    /** Loads the plug-in of a jar, or of a classes folder, as named by its plugin.yml. */
    public Plugin loadPlugin(File file) throws Exception {
        classLoader.addURL(file.toURI().toURL());
        PluginDescriptionFile description;
        try (InputStream in = JavaPlugin.getResource(file, "plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) classLoader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.initialize(description, new File(pluginsFolder, description.getName()), file);
        // No dependencies are checked here, unlike Bukkit, which throws UnknownDependencyException
        // when one is missing; a repeated name replaces the earlier map entry.
        plugins.put(description.getName(), plugin);
        logger.info("Loaded " + description.getName() + " v" + description.getVersion());
        return plugin;
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** The plug-in of that name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled())
            logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Its tasks are cancelled and its listeners dropped too. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled())
            logger.info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        scheduler.cancelTasks(plugin);
        registrations.removeIf(r -> r.plugin == plugin);
    }

    public void enablePlugins() {
        for (Plugin plugin : getPlugins())
            enablePlugin(plugin);
    }

    public void disablePlugins() {
        for (Plugin plugin : getPlugins())
            disablePlugin(plugin);
    }

    /** Each public method marked {@link EventHandler} that takes one event gets the events of its type. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, and a disabled plug-in is accepted; Bukkit also
        // registers non-public handler methods and refuses a disabled plug-in.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1)
                registrations.add(new Registration(plugin, listener, method));
    }

    public void callEvent(PlayerEvent event) {
        for (Registration r : registrations) {
            // Handlers run in registration order, with no event priorities or ignoreCancelled as
            // in Bukkit.
            if (!r.method.getParameterTypes()[0].isInstance(event))
                continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (ReflectiveOperationException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + r.plugin.getName(), e);
            }
        }
    }
}
