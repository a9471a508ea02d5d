package org.bukkit.configuration.file;

import java.util.Map;

/**
 * Stand-in of Bukkit's FileConfiguration: the top-level values of a plug-in's config.yml.
 */
public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public int getInt(String path, int def) {
        // Dotted paths find no nested section here, unlike Bukkit's configuration.
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }
}
