// Stand-in for Bukkit's JavaPlugin: a plugin's data folder, config.yml and logger.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    // Set by the server: plugins/<name from plugin.yml>.
    public Path dataFolder;
    private ConfigurationSection config;

    public abstract void onEnable();

    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    public void saveDefaultConfig() {
        try {
            if (Files.notExists(dataFolder.resolve("config.yml"))) {
                Files.createDirectories(dataFolder);
                Files.copy(getClass().getResourceAsStream("/config.yml"), dataFolder.resolve("config.yml"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads only the file; Bukkit's reloadConfig also takes defaults from the bundled config.yml.
     */
    public void reloadConfig() {
        try (InputStream in = Files.newInputStream(dataFolder.resolve("config.yml"))) {
            config = new ConfigurationSection(new Yaml().load(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public Logger getLogger() {
        return Logger.getLogger(dataFolder.getFileName().toString());
    }
}
