/*
 * Tests the /wac command on real flags. alice climbs a stone column to raise Spider and Fly
 * violations, and in one case lands hits on bob from beyond reach. Commands run as server actions,
 * and the replies are checked by counting printed lines.
 */
package com.telvenia.anticheat;

import static com.telvenia.anticheat.TestServer.count;
import static com.telvenia.anticheat.TestServer.move;
import static com.telvenia.anticheat.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class WitherACCommandTest {

    @TempDir
    Path folder;

    /** alice climbs a wall for `moves` moves of 0.2: Spider flags from the 7th move, Fly from the 9th. */
    private static void climb(StandInServer server, int moves) {
        // A three-block stone column at x 1 stands beside alice at x 0.5. With onground false she
        // is airborne, and each move lifts her 0.2.
        run(server, "block 1 64 0 STONE", "block 1 65 0 STONE", "block 1 66 0 STONE", "set alice onground false");
        move(server, "alice", moves, i -> "0.5 " + (64 + 0.2 * i) + " 0.5");
    }

    @Test
    void violationsListsEveryReasonOrCountsOne() throws Exception {
        StandInServer server = TestServer.start(folder, null);
        run(server, "join alice");
        // Eight moves give Spider flags at moves 7 and 8 and no Fly flag yet, so the list shows
        // Spider 2 and no Fly line.
        climb(server, 8);

        run(server, "wac violations alice", "wac violations alice Spider", "wac violations alice Fly");

        assertEquals(1, count(server, "§7- §cSpider§7: 2"));
        assertEquals(0, count(server, "§7- §cFly"));
        assertEquals(1, count(server, "alice has §c2 §7Spider violations."));
        // A reason with no flags is reported as 0 rather than refused.
        assertEquals(1, count(server, "alice has §c0 §7Fly violations."));
    }

    @Test
    void resetClearsOneReasonOrAll() throws Exception {
        StandInServer server = TestServer.start(folder, null);
        run(server, "join alice");
        // Ten moves give Spider 4 (moves 7 to 10) and Fly 2 (moves 9 and 10); resetting Fly must
        // leave Spider untouched.
        climb(server, 10);

        run(server, "wac reset alice Fly", "wac violations alice");
        assertEquals(1, count(server, "Reset Fly violations of alice."));
        assertEquals(1, count(server, "§7- §cSpider§7: 4"));
        assertEquals(0, count(server, "§7- §cFly"));

        run(server, "wac reset alice", "wac violations alice");
        assertEquals(1, count(server, "Reset all violations of alice."));
        assertEquals(1, count(server, "alice has no violations."));
    }

    @Test
    void resetOfAVariantReasonClearsItsKickCount() throws Exception {
        StandInServer server = TestServer.start(folder, "thresholds:\n  kick:\n    killaura: 1\n  ban:\n    killaura: 10\n");
        // From alice's second hit on bob, 5 blocks off, each hit is a "KillAura (Reach Hacking)" flag
        run(server, "join alice", "join bob", "move bob 0 64 5", "hit alice bob", "wait 100");
        // Each rejoin is followed by one flagged hit, for counts 1 to 3 and one kick each, which
        // is the most kicks a reason gets.
        for (int kick = 0; kick < 3; kick++) {
            run(server, "join alice", "hit alice bob", "wait 100");
        }
        assertEquals(3, count(server, "alice was kicked"));

        // Without the reset the fourth flag would not kick; the reset clears the kick tally of the
        // reason with its spaces and brackets as well, so this hit kicks again.
        run(server, "join alice", "wac reset alice KillAura (Reach Hacking)", "hit alice bob");
        assertEquals(4, count(server, "alice was kicked: §cYou have been kicked for §4KillAura"));
    }

    @Test
    void unbanLetsABannedPlayerJoinAgain() throws Exception {
        // The first Spider flag, at the 7th move, reaches the ban threshold of 1, so the next join
        // is refused.
        StandInServer server = TestServer.start(folder, "thresholds:\n  ban:\n    spider: 1\n");
        run(server, "join alice");
        climb(server, 7);
        run(server, "join alice");
        assertEquals(1, count(server, "alice was refused"));

        run(server, "wac unban alice", "join alice");
        assertEquals(1, count(server, "alice has been unbanned."));
        assertEquals(2, count(server, "alice joined"));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        // bob is an op and receives no staff message while broadcasting is off, even though alice
        // gets one Spider flag.
        StandInServer server = TestServer.start(folder, "general:\n  broadcast-to-staff: false\n");
        run(server, "join bob", "op bob", "join alice");
        climb(server, 7);
        assertEquals(0, count(server, "[to bob]"));

        Files.writeString(folder.resolve("plugins/WitherAC/config.yml"), "general:\n  broadcast-to-staff: true\n");
        // The new file only takes effect after reload. The extra move from 65.4 to 65.6 is the 8th
        // climbing move, Spider count 2, and is now broadcast to bob.
        run(server, "wac reload", "move alice 0.5 65.6 0.5");

        assertEquals(1, count(server, "Config reloaded."));
        assertEquals(1, count(server, "[to bob] §c§l[STAFF] §calice §7flagged for §cWALL CLIMBING HACK §7(§c2 violations§7)"));
    }

    @Test
    void aPlayerWhoIsNotOnlineIsToldSo() throws Exception {
        StandInServer server = TestServer.start(folder, null);

        // Both verbs that need a target answer an offline name with the same not-online message.
        run(server, "wac violations bob", "wac reset bob Fly");

        assertEquals(2, count(server, "§c[WitherAC] bob is not online."));
    }
}
