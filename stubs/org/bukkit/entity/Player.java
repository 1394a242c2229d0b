// Stand-in for Bukkit's Player and its client: prints what it is sent; act does what a client does.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Player implements CommandSender {
    private final String name;
    private final Set<String> channels = new HashSet<>();
    private final Set<String> permissions = new HashSet<>();
    private String world = "world";
    private boolean online;

    public Player(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return online;
    }

    public World getWorld() {
        return new World(world);
    }

    public Set<String> getListeningPluginChannels() {
        return channels;
    }

    /**
     * Only permissions granted by perm count here; Bukkit also applies permission defaults and
     * operator status.
     */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    // Prints runs of printable ASCII as text, other bytes as numbers.
    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        // A channel not registered as outgoing silently drops the message here, where Bukkit
        // throws.
        if (Bukkit.getMessenger().outgoing.contains(channel) && channels.contains(channel)) {
            sendMessage(name + " <- " + channel + " " + Pattern.compile("[^!-~]")
                    .matcher(new String(message, StandardCharsets.ISO_8859_1))
                    .replaceAll(match -> " " + (int) match.group().charAt(0) + " ").trim().replaceAll(" +", " "));
        }
    }

    public boolean act(String action, String argument) throws ReflectiveOperationException {
        switch (action) {
            case "join" -> {
                online = true;
                world = argument == null ? world : argument;
                Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(this));
            }
            case "register" -> {
                channels.add(argument);
                Bukkit.getPluginManager().callEvent(new PlayerRegisterChannelEvent(this, argument));
            }
            case "world" -> {
                world = argument;
                Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
            }
            case "perm" -> permissions.add(argument);
            default -> {
                return false;
            }
        }
        return true;
    }
}
