/*
 * Tells clients that listen on the strafe:rules plugin channel which of their modules to switch
 * off. The list comes from a global config list plus a list for the player's current world, minus
 * any bypass permissions the player holds. It is sent as a binary plugin message when the client
 * registers the channel, one tick after joining, on every world change, and to every listening
 * player on reload. The config is read again on each send, so a reload changes what the next
 * message contains.
 */
package com.pririlix.straferules;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class StrafeRulesPlugin extends JavaPlugin implements Listener {
    public static final String CHANNEL = "strafe:rules";
    /**
     * Written as the first varint of every payload, ahead of the module list.
     */
    private static final int PROTOCOL = 1;

    /** The known module ids; configured ids outside this set are warned about. */
    static final Set<String> MODULES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fps", "cps", "keystrokes", "armorstatus", "potioneffects", "coordinates", "direction", "ping",
            "time", "systemresources", "serveraddress", "speedmeter", "playtime", "zoom", "perspective",
            "brightness", "togglesprint", "lowfire", "skinnedtotem", "tinytotem", "crosshair", "itemview", "ownnametag",
            "minimap")));

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists yet, so warnUnknown below has a file to
        // read.
        saveDefaultConfig();
        warnUnknown();
        // Bukkit rejects sendPluginMessage on a channel the plugin has not registered for outgoing
        // use, so this must happen before any send.
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onRegister(PlayerRegisterChannelEvent event) {
        if (CHANNEL.equals(event.getChannel()) && event.getPlayer().isOnline()) {
            send(event.getPlayer());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Waits one tick and checks isOnline, because the player may leave in between. If the
        // client has not registered the channel by then, hasStrafe is false and onRegister sends
        // the rules instead.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (player.isOnline() && hasStrafe(player)) {
                send(player);
            }
        }, 1L);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Resent because the world-specific list may differ from the one the player had before.
        if (hasStrafe(event.getPlayer())) {
            send(event.getPlayer());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub is empty and matches neither branch, so false is returned and
        // Bukkit shows the command's usage.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("reload")) {
            reloadConfig();
            warnUnknown();
            int count = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (hasStrafe(player)) {
                    send(player);
                    count++;
                }
            }
            sender.sendMessage(ChatColor.GREEN + "StrafeRules reloaded; sent the new rules to "
                    + count + " Strafe player" + (count == 1 ? "" : "s") + ".");
            return true;
        }
        if (sub.equals("list")) {
            List<String> global = getConfig().getStringList("blocked-modules");
            sender.sendMessage(ChatColor.GOLD + "Blocked everywhere: " + ChatColor.WHITE
                    + (global.isEmpty() ? "nothing" : String.join(", ", global)));
            // Shows the raw config entries, without lowercasing or any player's bypass permissions
            // applied.
            ConfigurationSection worlds = getConfig().getConfigurationSection("worlds");
            if (worlds != null) {
                for (String world : worlds.getKeys(false)) {
                    sender.sendMessage(ChatColor.GOLD + "Also in " + world + ": " + ChatColor.WHITE
                            + String.join(", ", worlds.getStringList(world)));
                }
            }
            int online = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (hasStrafe(player)) {
                    online++;
                }
            }
            sender.sendMessage(ChatColor.GRAY + "Players on Strafe right now: " + online);
            return true;
        }
        return false;
    }

    private static boolean hasStrafe(Player player) {
        // A client counts as listening only once it has registered this channel.
        return player.getListeningPluginChannels().contains(CHANNEL);
    }

    private Set<String> blockedFor(Player player) {
        // The LinkedHashSet keeps config order and, after lowercasing, collapses entries such as
        // "FPS" and "fps" into one.
        Set<String> blocked = new LinkedHashSet<>();
        if (player.hasPermission("straferules.bypass")) {
            // A full bypass yields an empty set, which send still writes as a message with a count
            // of 0.
            return blocked;
        }
        for (String slug : getConfig().getStringList("blocked-modules")) {
            blocked.add(slug.toLowerCase(Locale.ROOT));
        }
        ConfigurationSection worlds = getConfig().getConfigurationSection("worlds");
        // A world key whose value is not a list is ignored.
        if (worlds != null && worlds.isList(player.getWorld().getName())) {
            for (String slug : worlds.getStringList(player.getWorld().getName())) {
                blocked.add(slug.toLowerCase(Locale.ROOT));
            }
        }
        // A per-module bypass such as straferules.bypass.zoom removes only "zoom".
        blocked.removeIf(slug -> player.hasPermission("straferules.bypass." + slug));
        return blocked;
    }

    private void send(Player player) {
        Set<String> blocked = blockedFor(player);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With only "fps" blocked, the payload is 01 00 01 03 followed by the three UTF-8 bytes of
        // "fps".
        writeVarInt(out, PROTOCOL);
        // single 0 byte between the protocol version and the module count
        out.write(0);
        writeVarInt(out, blocked.size());
        for (String slug : blocked) {
            byte[] bytes = slug.getBytes(StandardCharsets.UTF_8);
            writeVarInt(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        player.sendPluginMessage(this, CHANNEL, out.toByteArray());
    }

    private void warnUnknown() {
        // Holds raw slugs, so unknown entries that differ only in case are each warned about.
        Set<String> all = new LinkedHashSet<>(getConfig().getStringList("blocked-modules"));
        ConfigurationSection worlds = getConfig().getConfigurationSection("worlds");
        if (worlds != null) {
            for (String world : worlds.getKeys(false)) {
                all.addAll(worlds.getStringList(world));
            }
        }
        for (String slug : all) {
            if (!MODULES.contains(slug.toLowerCase(Locale.ROOT))) {
                getLogger().warning("Unknown Strafe module ID '" + slug + "' (see https://client-docs.example/modules)");
            }
        }
    }

    /**
     * Writes 7 bits per byte, lowest first, setting the high bit while more bytes follow. For
     * example, 300 becomes 0xAC 0x02. The unsigned shift makes a negative value end after five
     * bytes.
     */
    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
