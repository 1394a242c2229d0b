// Stand-in for Bukkit's PlayerChangedWorldEvent: a player is now in another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerChangedWorldEvent(Player getPlayer) {
}
