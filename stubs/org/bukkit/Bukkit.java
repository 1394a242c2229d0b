// Stand-in for the Bukkit API and a server: main enables the plugin, then runs console lines and ticks.
package org.bukkit;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Bukkit {
    private static Bukkit server;
    public final Set<String> outgoing = new HashSet<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();

    /**
     * All three getters return the one stub server, where Bukkit returns separate messenger,
     * plugin manager and scheduler objects.
     */
    public static Bukkit getMessenger() {
        return server;
    }

    public static Bukkit getPluginManager() {
        return server;
    }

    public static Bukkit getScheduler() {
        return server;
    }

    public static List<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).toList();
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                handler.getKey().invoke(handler.getValue(), event);
            }
        }
    }

    /**
     * The delay counts console lines, each handled line being one tick, rather than real server
     * ticks.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.put(task, delay);
    }

    public static void main(String[] args) throws Exception {
        server = new Bukkit();
        Map<String, Object> description = new Yaml().load(Bukkit.class.getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.dataFolder = Path.of(args.length > 0 ? args[0] : "plugins", (String) description.get("name"));
        plugin.onEnable();
        Map<String, Map<String, String>> commands = (Map) description.get("commands");
        Scanner console = new Scanner(System.in);
        while (console.hasNextLine()) {
            String[] words = console.nextLine().trim().split(" +");
            if (commands.containsKey(words[0])) {
                if (!plugin.onCommand(new CommandSender() {}, new Command(), words[0],
                        Arrays.copyOfRange(words, 1, words.length))) {
                    System.out.println(commands.get(words[0]).get("usage").replace("<command>", words[0]));
                }
            } else if (words.length < 2 || !server.players.computeIfAbsent(words[1], Player::new)
                    .act(words[0], words.length > 2 ? words[2] : null)) {
                System.out.println("Unknown command");
            }
            for (Runnable task : List.copyOf(server.tasks.keySet())) {
                if (server.tasks.merge(task, -1L, Long::sum) <= 0) {
                    server.tasks.remove(task);
                    task.run();
                }
            }
        }
    }
}
