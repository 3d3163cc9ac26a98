/*
 * Checks that commands and game-mode changes alice has no permission for are cancelled and
 * flagged, and that held permissions let them through. Commands arrive as chat lines starting with
 * '/'; the wait 1100 steps put attempts more than a second apart, in contrast to the back-to-back
 * attempts of the third test.
 */
package com.telvenia.anticheat.detectors;

import static com.telvenia.anticheat.TestServer.count;
import static com.telvenia.anticheat.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telvenia.anticheat.TestServer;

import standin.StandInServer;

class UnauthorizedAccessDetectorTest {

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice");
    }

    @Test
    void opGamemodeAndGiveWithoutPermissionAreCancelledAndFlagged() {
        // Three commands, each over a second after the last, build up to a flag at 3 violations.
        run(server, "chat alice /op alice", "wait 1100", "chat alice /gamemode creative", "wait 1100",
                "chat alice /give alice diamond");

        assertEquals(1, count(server, "the command of alice was cancelled: /op alice"));
        assertEquals(1, count(server, "the command of alice was cancelled: /gamemode creative"));
        assertEquals(1, count(server, "the command of alice was cancelled: /give alice diamond"));
        assertEquals(1, count(server, "alice flagged for UNAUTHORIZEDACCESS HACK (3 violations)"));
    }

    @Test
    void aPlayerInAVehicleOrUsingTheNamespacedFormIsCheckedToo() {
        // Neither riding a vehicle nor the minecraft: prefix escapes the check; both attempts
        // together reach 2 violations.
        run(server, "set alice vehicle true", "chat alice /op alice", "wait 1100", "set alice vehicle false",
                "chat alice /minecraft:give alice diamond");

        assertEquals(1, count(server, "the command of alice was cancelled: /op alice"));
        assertEquals(1, count(server, "the command of alice was cancelled: /minecraft:give alice diamond"));
        assertEquals(1, count(server, "alice flagged for UNAUTHORIZEDACCESS HACK (2 violations)"));
    }

    @Test
    void attemptsWithinASecondAreReportedOnlyOnEveryThirdRepeat() {
        // Four attempts back to back are all cancelled, yet only two flag messages appear, one of
        // them at 2 violations.
        run(server, "chat alice /op alice", "chat alice /op alice", "chat alice /op alice", "chat alice /op alice");

        assertEquals(4, count(server, "the command of alice was cancelled"));
        assertEquals(1, count(server, "alice flagged for UNAUTHORIZEDACCESS HACK (2 violations)"));
        assertEquals(2, count(server, "UNAUTHORIZEDACCESS HACK"));
    }

    @Test
    void aGameModeChangeOfAPlayerWithoutPermissionIsCancelled() {
        // A direct game mode change, not a command, is checked as well.
        run(server, "gamemode alice CREATIVE");

        assertEquals(1, count(server, "the game mode change of alice was cancelled"));
        assertEquals(1, count(server, "UNAUTHORIZEDACCESS HACK (1 violations)"));
    }

    @Test
    void aPlayerWithThePermissionIsLetThrough() {
        // Each permission is granted before the command that needs it; holding both, the direct
        // change to CREATIVE also goes through.
        run(server, "perm alice minecraft.command.give", "chat alice /give alice diamond",
                "perm alice minecraft.command.gamemode", "chat alice /gamemode survival", "gamemode alice CREATIVE");

        assertEquals(1, count(server, "alice ran /give alice diamond"));
        assertEquals(1, count(server, "alice ran /gamemode survival"));
        assertEquals(1, count(server, "alice is now in CREATIVE"));
        assertEquals(0, count(server, "UNAUTHORIZEDACCESS"));
    }
}
