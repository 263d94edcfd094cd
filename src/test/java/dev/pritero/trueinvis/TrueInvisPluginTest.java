/*
 * Runs the compiled plugin inside StandInServer and checks the console text it produces. Each test
 * starts a fresh server over a temporary folder, loads target/classes, and feeds it script lines,
 * each followed by one tick so that tasks queued during a line run before the next one. All
 * printing lands in one buffer, which run clears first, while checks made after sendMetadata or
 * stop read it directly. Flags print as hex bytes, 0x08 for sprinting and 0x20 for invisible.
 */
package dev.pritero.trueinvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class TrueInvisPluginTest {
    /**
     * Status reply up to the footstep state; tests append that state and the ProtocolLib state.
     */
    private static final String STATUS = "[TrueInvis] Potion particles: hidden\n[TrueInvis] Footstep particles: ";
    /**
     * Start of the warning sent to the operator Hidden; the [Hidden] tag comes from
     * StandInPlayer.sendMessage marking online players.
     */
    private static final String WARNING = "[Hidden] [TrueInvis] Footstep hiding is enabled, but compatible";

    @TempDir
    Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    // Loads the plugin from target/classes by its plugin.yml.
    private String start(boolean withProtocolLib, String... lines) throws Exception {
        server = new StandInServer(folder.toFile(), withProtocolLib, new PrintStream(output, true));
        server.load(new File("target/classes"));
        return run(lines);
    }

    // Returns what the lines printed; a tick follows each.
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.line(line);
        }
        return output.toString();
    }

    // No data values when flags is null.
    private void sendMetadata(int entityId, Byte flags) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
        packet.getIntegers().write(0, entityId);
        // Leaving the data values unwritten makes their read(0) throw, so listeners meet an
        // unreadable packet and nothing is printed for it.
        if (flags != null) {
            packet.getDataValueCollectionModifier().write(0, List.of(new WrappedDataValue(0, null, flags)));
        }
        server.sendServerPacket(server.player("Viewer"), packet);
    }

    @Test
    void hidesInvisibilityParticlesOnlyAndPutsThemBack() throws Exception {
        // The second invisibility line is a further change to particles off, while speed keeps its
        // particles.
        assertEquals("Hidden: invisibility 30s, particles on\nHidden: invisibility 30s, particles off\n"
            + "Hidden: speed 30s, particles on\n",
            start(true, "join Hidden op", "effect give Hidden invisibility 30", "effect give Hidden speed 30"));
        assertTrue(run("trueinvis effects off").startsWith("Hidden: invisibility 30s, particles on\n"));
        run("trueinvis effects on");
        output.reset();
        server.stop();
        assertEquals("Hidden: invisibility 30s, particles on\n", output.toString());
    }

    @Test
    void clearsSprintBitOfInvisiblePlayersWhileFootstepsAreOn() throws Exception {
        start(true, "join Hidden op", "join Viewer", "effect give Hidden invisibility 30");
        // 0x28 is 0x20 | 0x08: with footstep hiding off, the sprint bit reaches Viewer.
        assertEquals("Viewer sees Hidden flags 0x28\n", run("sprint Hidden on"));
        // Once footstep hiding is enabled, the metadata Viewer gets has 0x08 cleared and only 0x20
        // left.
        assertEquals("Viewer sees Hidden flags 0x20\nViewer sees Hidden flags 0x20\n"
            + "[TrueInvis] Footstep particle hiding enabled.\n", run("trueinvis footsteps on"));
        // With the effect cleared, Hidden is no longer filtered, so the sprint bit 0x08 arrives
        // alone.
        assertTrue(run("effect clear Hidden", "sprint Hidden off", "sprint Hidden on").endsWith("Hidden flags 0x08\n"));
    }

    @Test
    void commandShowsStatusSavesOptionsAndReloads() throws Exception {
        assertEquals(STATUS + "visible (ProtocolLib: ready)\n", start(true, "trueinvis status"));
        run("trueinvis effects off", "trueinvis footsteps on");
        Path config = folder.resolve("plugins/TrueInvis/config.yml");
        assertEquals("hide-invisibility-particles: false\nhide-footstep-particles: true\n", Files.readString(config));
        // The potion key is dropped, yet status still says hidden after the reload, so an absent
        // key falls back to hiding.
        Files.writeString(config, "hide-footstep-particles: false\n");
        assertEquals("[TrueInvis] Configuration reloaded.\n" + STATUS + "visible (ProtocolLib: ready)\n",
            run("trueinvis reload", "trueinvis"));
    }

    @Test
    void completesSubcommandsAndValues() throws Exception {
        // The trailing space makes an empty last argument that matches all four subcommands; O
        // matches on and off, so matching ignores case.
        assertEquals("[status, effects, footsteps, reload]\n[footsteps]\n[on, off]\n", start(true, "join Hidden op",
            "tab Hidden trueinvis ", "tab Hidden trueinvis f", "tab Hidden trueinvis effects O"));
    }

    @Test
    void warnsAdminsOnceWithoutProtocolLibAndStillHidesPotionParticles() throws Exception {
        Path config = Files.createDirectories(folder.resolve("plugins/TrueInvis")).resolve("config.yml");
        // Footstep hiding is on from the start, while start(false) leaves ProtocolLib out.
        Files.writeString(config, "hide-footstep-particles: true\n");
        String output = start(false, "join Hidden op", "join Viewer", "quit Hidden", "join Hidden op",
            "trueinvis status", "effect give Hidden invisibility 30");
        // lastIndexOf 0 means exactly one warning, at the very start: none for Viewer and none
        // after Hidden rejoins.
        assertEquals(0, output.lastIndexOf(WARNING));
        assertTrue(output.contains(STATUS + "hidden (ProtocolLib: unavailable)\n"));
        assertTrue(output.endsWith("Hidden: invisibility 30s, particles off\n"));
        Files.writeString(config, "hide-footstep-particles: false\n");
        assertEquals("[TrueInvis] Configuration reloaded.\n", run("trueinvis reload", "join Admin op"));
    }

    @Test
    void unreadablePacketDisablesFootstepFilteringAndWarnsOnce() throws Exception {
        start(true, "join Hidden op", "join Viewer", "effect give Hidden invisibility 30", "trueinvis footsteps on");
        // Two unreadable packets in a row, yet the warning checked below must appear only once.
        sendMetadata(server.player("Hidden").getEntityId(), null);
        sendMetadata(server.player("Hidden").getEntityId(), null);
        String output = run("", "quit Hidden", "join Hidden op", "trueinvis status", "sprint Hidden on");
        assertEquals(0, output.lastIndexOf(WARNING));
        assertTrue(output.contains(STATUS + "hidden (ProtocolLib: unavailable)\n"));
        assertTrue(output.endsWith("Viewer sees Hidden flags 0x28\n"));
    }

    @Test
    void refusesNonAdminsAndAnswersBadArgumentsWithUsage() throws Exception {
        String usage = "[TrueInvis] Usage: /trueinvis <status|effects <on|off>|footsteps <on|off>|reload>\n";
        assertEquals("[Viewer] [TrueInvis] You do not have permission.\n[]\n",
            start(true, "join Viewer", "as Viewer trueinvis status", "tab Viewer trueinvis "));
        // A bad value gets its own line plus usage; an unknown subcommand and reload with an extra
        // word get usage alone.
        assertEquals("[TrueInvis] Value must be on or off.\n" + usage + usage,
            run("trueinvis footsteps maybe", "trueinvis bogus", "trueinvis reload now"));
    }

    @Test
    void respawnOrQuitDropsTheOldEntityIdFromFootstepFiltering() throws Exception {
        start(true, "join Hidden op", "join Viewer", "effect give Hidden invisibility 30", "trueinvis footsteps on");
        // Respawn gives Hidden a new entity id, which is still filtered, so only 0x20 reaches
        // Viewer.
        assertEquals("Viewer sees Hidden flags 0x20\n", run("respawn Hidden", "sprint Hidden on"));
        run("quit Hidden");
        // Ids count from 1: Hidden got 1, Viewer 2 and the respawned Hidden 3; after the quit both
        // ids pass unfiltered and print as #id.
        sendMetadata(1, (byte) 0x28);
        sendMetadata(3, (byte) 0x28);
        assertEquals("Viewer sees #1 flags 0x28\nViewer sees #3 flags 0x28\n", output.toString());
    }
}
