package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in of Bukkit's JavaPlugin: a plug-in loaded from a jar or a classes folder, with its data
 * folder {@code plugins/<name>} and its config.yml.
 */
public class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Opens a file of a plug-in's jar, or of its classes folder. */
    public static InputStream getResource(File file, String name) throws IOException {
        URL url = file.isDirectory() ? new File(file, name).toURI().toURL() : new URL("jar:" + file.toURI() + "!/" + name);
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    /** Called by the plug-in manager right after the plug-in is made. */
    public final void initialize(PluginDescriptionFile description, File dataFolder, File file) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        if (enabled)
            onEnable();
        else
            onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Works from field initialisers too. */
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** The data folder's config.yml, over the jar's config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            Map<String, Object> values = new HashMap<>();
            File saved = new File(dataFolder, "config.yml");
            // Without a config.yml in the plug-in this throws UncheckedIOException, while Bukkit
            // gives an empty config.
            try (InputStream defaults = getResource(file, "config.yml");
                    InputStream in = saved.exists() ? new FileInputStream(saved) : null) {
                // Saved top-level keys replace whole default entries, nested sections included;
                // Bukkit keeps defaults apart and falls back per path.
                for (InputStream stream : new InputStream[] { defaults, in }) {
                    Map<String, Object> loaded = stream == null ? null : new Yaml().<Map<String, Object>>load(stream);
                    if (loaded != null)
                        values.putAll(loaded);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            config = new FileConfiguration(values);
        }
        return config;
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File saved = new File(dataFolder, "config.yml");
        if (saved.exists())
            return;
        dataFolder.mkdirs();
        try (InputStream in = getResource(file, "config.yml")) {
            Files.copy(in, saved.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
