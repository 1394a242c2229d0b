// Stand-in for Bukkit's PlayerRegisterChannelEvent: a player's client listens on a new channel.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerRegisterChannelEvent(Player getPlayer, String getChannel) {
}
