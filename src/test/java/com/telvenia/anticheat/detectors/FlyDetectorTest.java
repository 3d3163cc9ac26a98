/*
 * Tests FlyDetector with alice marked as off the ground. A slow rise or a slow sink is flagged
 * from the ninth move, and hovering is flagged once it lasts sixteen moves. A player allowed to
 * fly is never flagged.
 */
package com.telvenia.anticheat.detectors;

import static com.telvenia.anticheat.TestServer.count;
import static com.telvenia.anticheat.TestServer.move;
import static com.telvenia.anticheat.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telvenia.anticheat.TestServer;

import standin.StandInServer;

class FlyDetectorTest {

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void startWithAliceInTheAir() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice", "set alice onground false");
    }

    @Test
    void risingSlowlyInTheAirIsFlaggedFromTheNinthMove() {
        move(server, "alice", 8, i -> "0.5 " + (64 + 0.2 * i) + " 0.5");
        assertEquals(0, count(server, "FLY HACK"));

        // The 9th rise, 64 + 0.2 × 9 = 65.8, is the first one flagged.
        server.handle("move alice 0.5 65.8 0.5");
        assertEquals(1, count(server, "alice flagged for illegal flight (FLY HACK) (1 violations)"));
    }

    @Test
    void sinkingSlowlyInTheAirIsFlaggedFromTheNinthMove() {
        run(server, "move alice 0.5 70 0.5");
        // Sinking 0.05 per move, from 70 to 69.55 over nine moves, is far slower than falling.
        move(server, "alice", 9, i -> "0.5 " + (70 - 0.05 * i) + " 0.5");
        assertEquals(1, count(server, "alice flagged for illegal flight (FLY HACK) (1 violations)"));
    }

    @Test
    void hoveringInTheAirIsFlaggedOnceItLastsSixteenMoves() {
        // Moves along x keep y at 64 while she is marked off the ground; 17 moves give exactly one
        // flag.
        move(server, "alice", 17, i -> (0.1 * i) + " 64 0.5");
        assertEquals(1, count(server, "FLY HACK"));
    }

    @Test
    void aPlayerAllowedToFlyIsNotFlagged() {
        // allowflight exempts the player, so even 20 rising moves pass.
        run(server, "set alice allowflight true");
        move(server, "alice", 20, i -> "0.5 " + (64 + 0.2 * i) + " 0.5");
        assertEquals(0, count(server, "FLY HACK"));
    }
}
