/*
 * Runs the plugin end to end on the stub server: a test may write config.yml into a temporary
 * plugins folder, feeds console lines as standard input and compares everything printed and logged
 * with one string. Packet lines use the stub Player's rendering, so '1 0 1 3 fps' means the bytes
 * 1, 0, 1 and 3, then the letters fps.
 */
package com.pririlix.straferules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StrafeRulesPluginTest {
    /**
     * JavaPlugin names its logger after the data folder, plugins/StrafeRules, so this is the
     * plugin's own logger.
     */
    static final Logger LOG = Logger.getLogger("StrafeRules");

    @TempDir
    Path plugins;

    // What the stand-in server prints and logs on this config.yml (if any) and console lines.
    String run(String config, String... lines) throws Exception {
        if (config != null) {
            Files.createDirectories(plugins.resolve("StrafeRules"));
            Files.writeString(plugins.resolve("StrafeRules/config.yml"), config);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        // Prints each record as 'LEVEL message' into the capture; printf returns its stream, never
        // null, so the filter then rejects the record and no handler publishes it.
        LOG.setFilter(record -> System.out.printf("%s %s%n", record.getLevel(), record.getMessage()) == null);
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
        Bukkit.main(new String[] {plugins.toString()});
        return out.toString();
    }

    static String warning(String id) {
        return "WARNING Unknown Strafe module ID '" + id + "' (see https://client-docs.example/modules)\n";
    }

    @Test
    void enableWritesAndLoadsDefaultConfig() throws Exception {
        assertEquals("Blocked everywhere: nothing\nPlayers on Strafe right now: 0\n", run(null, "straferules list"));
    }

    @Test
    void sendsRulesOnRegisterJoinAndWorldChange() throws Exception {
        // A 128-character ID needs a two-byte length prefix, 128 then 1, where fps needs the
        // single byte 3.
        String id = "x".repeat(128);
        // FPS and fps merge into one lower-case entry; b bypasses minimap, world's value is not a
        // list, and d's full bypass leaves a count of 0. Rules go out once a player is both online
        // and registered.
        assertEquals(warning(id) + "a <- strafe:rules 1 0 2 3 fps 7 minimap\n"
                + "b <- strafe:rules 1 0 3 3 fps 4 zoom 128 1 " + id + "\nb <- strafe:rules 1 0 1 3 fps\n"
                + "d <- strafe:rules 1 0 0\n",
                run("blocked-modules: [FPS, minimap, fps]\nworlds: {nether: [Zoom, minimap, " + id + "], world: oops}",
                        "join a", "register a strafe:rules", "register b strafe:rules",
                        "perm b straferules.bypass.minimap", "join b nether", "world b world",
                        "perm d straferules.bypass", "register d strafe:rules", "join d"));
    }

    @Test
    void commandsListReloadAndShowUsage() throws Exception {
        String reloaded = "StrafeRules reloaded; sent the new rules to ", rules = "a <- strafe:rules 1 0 1 4 zoom\n";
        // The first reload reaches 0 players because c never registered; list keeps Zoom as
        // configured while the packet carries zoom.
        assertEquals(warning("bad") + warning("bad") + reloaded + "0 Strafe players.\n" + rules
                + "Blocked everywhere: Zoom\nAlso in w: fps, bad\nPlayers on Strafe right now: 1\n"
                + warning("bad") + rules + reloaded + "1 Strafe player.\n"
                + "/straferules <reload|list>\n/straferules <reload|list>\n",
                run("blocked-modules: [Zoom]\nworlds: {w: [fps, bad]}", "join c", "straferules reload",
                        "register a strafe:rules", "join a", "straferules list", "straferules reload",
                        "straferules", "straferules nope"));
    }
}
