// Stand-in for Bukkit's ConfigurationSection: reads a map that SnakeYAML loaded.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record ConfigurationSection(Map<String, Object> map) {
    public List<String> getStringList(String path) {
        return map.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public boolean isList(String path) {
        return map.get(path) instanceof List;
    }

    /**
     * deep is ignored here; in Bukkit, true also lists nested keys.
     */
    public Set<String> getKeys(boolean deep) {
        return map.keySet();
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return map.get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }
}
