package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in of Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says.
 */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        // No required fields are checked here, unlike Bukkit, which throws
        // InvalidDescriptionException when name, main or version is missing.
        yaml = new Yaml().load(stream);
    }

    private String get(String key) {
        return Objects.toString(yaml.get(key), null);
    }

    public String getName() {
        return get("name");
    }

    public String getMain() {
        return get("main");
    }

    public String getVersion() {
        return get("version");
    }

    public String getWebsite() {
        return get("website");
    }

    public String getDescription() {
        return get("description");
    }

    /** {@code author} first, then the list {@code authors}. */
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yaml.get("author") != null)
            authors.add(get("author"));
        if (yaml.get("authors") instanceof List)
            for (Object author : (List<?>) yaml.get("authors"))
                authors.add(String.valueOf(author));
        return authors;
    }

    /** Each command with its properties; null when there are none. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.get("commands");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getPermissions() {
        Object permissions = yaml.get("permissions");
        // A raw map here, where Bukkit returns a list of Permission objects.
        return permissions == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) permissions;
    }
}
