// Stand-in for Bukkit's ChatColor: the stand-in console shows no colours.
package org.bukkit;

public final class ChatColor {
    public static final String GOLD = "", GRAY = "", GREEN = "", WHITE = "";
}
