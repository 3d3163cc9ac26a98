/*
 * Tests how ViolationManager turns Speed flags into kicks, bans, staff messages and decay. Each
 * test writes its own thresholds into config.yml before the server starts, triggers real flags by
 * moving alice, and checks the outcome by counting printed lines.
 */
package com.telvenia.anticheat;

import static com.telvenia.anticheat.TestServer.count;
import static com.telvenia.anticheat.TestServer.move;
import static com.telvenia.anticheat.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ViolationManagerTest {

    @TempDir
    Path folder;

    /** alice runs a block a move along z: from the 9th such move on, each is a Speed flag. */
    private static void speed(StandInServer server, int moves) {
        move(server, "alice", moves, i -> "0 64 " + i);
    }

    @Test
    void kicksAtTheKickThresholdThreeTimesAtMostThenBans() throws Exception {
        StandInServer server = TestServer.start(folder, """
                general:
                  broadcast-to-staff: true
                thresholds:
                  kick:
                    speed: 1
                  ban:
                    speed: 5
                messages:
                  staff:
                    kick: "[STAFF] %player% was kicked for %reason%"
                    ban: "[STAFF] %player% was banned for %reason%"
                """);
        // bob holds witherac.staff and so receives staff messages; carol holds nothing and must
        // receive none.
        run(server, "join bob", "perm bob witherac.staff", "join carol", "join alice");
        // Nine moves give the first flag, count 1, which kicks; each of the four rejoins adds one
        // more flag, for counts 2 to 5.
        speed(server, 9);
        for (int rejoin = 0; rejoin < 4; rejoin++) {
            run(server, "join alice");
            speed(server, 1);
        }

        // Three kicks at counts 1 to 3, none at 4, and at 5 the ban, which alice sees
        assertEquals(3, count(server, "alice was kicked: §cYou have been kicked for §4Speed"));
        assertEquals(1, count(server, "alice was kicked: §cYou have been banned for §4Speed"));
        // At count 4 no kick happens, so the ordinary flag message is printed with the count in
        // it.
        assertEquals(1, count(server, "alice flagged for excessive movement speed (SPEED HACK) (4 violations)"));
        assertEquals(1, count(server, "[SEVERE] [WitherAC] BANNED PLAYER: alice for Speed"));
        assertEquals(1, count(server, "[to bob] §c§l[STAFF] §calice §7flagged for §cEXCESSIVE MOVEMENT SPEED §7(§c5"));
        // Four staff kick notices against three kick screens: the disconnect at the ban is also
        // announced to staff as a kick.
        assertEquals(4, count(server, "[to bob] [STAFF] alice was kicked for Speed"));
        assertEquals(1, count(server, "[to bob] [STAFF] alice was banned for Speed"));
        assertEquals(0, count(server, "[to carol]"));

        // The banned player is refused at join; after unban the join succeeds, making 6 joins: the
        // first, the four rejoins and this one, with the refused one not counted.
        run(server, "join alice");
        assertEquals(1, count(server, "alice was refused: §cYou have been banned for §4Speed"));
        run(server, "wac unban alice", "join alice");
        assertEquals(6, count(server, "alice joined"));
    }

    @Test
    void kicksWithoutABanRule() throws Exception {
        // A ban threshold of 0 means no ban at all. Ten moves give flags at moves 9 and 10,
        // reaching the kick threshold of 2 once, and the rejoin afterwards succeeds.
        StandInServer server = TestServer.start(folder, "thresholds:\n  kick:\n    speed: 2\n  ban:\n    speed: 0\n");
        run(server, "join alice");
        speed(server, 10);
        run(server, "join alice");

        assertEquals(1, count(server, "alice was kicked: §cYou have been kicked for §4Speed"));
        assertEquals(0, count(server, "BANNED PLAYER"));
        assertEquals(2, count(server, "alice joined"));
    }

    @Test
    void aCountDecaysByOneAfterTheDecayTime() throws Exception {
        // Flags older than 1 s lose one count, checked every 2 s; ten moves take about 0.5 s and
        // give two flags.
        StandInServer server = TestServer.start(folder, "violations:\n  decay:\n    time: 1\n    interval: 2\n");
        run(server, "join alice");
        speed(server, 10);
        run(server, "wac violations alice Speed");
        assertEquals(1, count(server, "alice has §c2 §7Speed violations."));

        // Decay passes run 1, 3 and 5 s after the start: only the one at 3 s finds a flag over 1 s old
        run(server, "wait 3000", "wac violations alice Speed");
        assertEquals(1, count(server, "alice has §c1 §7Speed violations."));
    }

    @Test
    void opsBypassHoldersAndCreativePlayersAreNotFlagged() throws Exception {
        // With no config the defaults apply. The op, the bypass holder and the creative player
        // each make 12 fast moves and 25 instant clicks, enough to flag anyone else for Speed and
        // AutoClicker. carol needs the gamemode permission to run the gamemode action.
        StandInServer server = TestServer.start(folder, null);
        run(server, "join alice", "op alice");
        speed(server, 12);
        run(server, "join bob", "perm bob witherac.bypass", "join carol", "perm carol minecraft.command.gamemode",
                "gamemode carol CREATIVE");
        for (String player : new String[] {"bob", "carol"}) {
            move(server, player, 12, i -> "0 64 " + i);
            for (int click = 0; click < 25; click++) {
                server.handle("click " + player);
            }
        }
        assertEquals(0, count(server, "flagged"));
    }
}
