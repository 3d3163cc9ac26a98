/*
 * Checks when rising beside a wall is flagged as climbing, with alice airborne next to stone at x
 * 1, y 64 to 66. A steady rise of 0.2 per move is flagged once it lasts long enough; normal jumps,
 * a ladder in her own column and standing on the ground stay unflagged.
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

class SpiderDetectorTest {

    /** Heights above the ground of a normal jump, move by move: six rising moves, then falling. */
    private static final double[] JUMP = {0.42, 0.75, 1.0, 1.17, 1.25, 1.26, 1.17, 1.02, 0.8, 0.5, 0.15, 0};

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void startBesideAWall() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice", "block 1 64 0 STONE", "block 1 65 0 STONE", "block 1 66 0 STONE",
                "set alice onground false");
    }

    /**
     * Rises 0.2 per move from y 64, so six moves end at 65.2; each call starts again at 64.2.
     */
    private void climb(int moves) {
        move(server, "alice", moves, i -> "0.5 " + (64 + 0.2 * i) + " 0.5");
    }

    @Test
    void climbingAWallIsFlaggedFromTheSeventhRisingMove() {
        climb(6);
        assertEquals(0, count(server, "SPIDER HACK"));

        // The seventh rising move, 0.2 above where climb(6) ended.
        server.handle("move alice 0.5 65.4 0.5");
        assertEquals(1, count(server, "alice flagged for illegal wall climbing (SPIDER HACK) (1 violations)"));
    }

    @Test
    void jumpsBesideAWallAreNotFlagged() {
        for (int jump = 0; jump < 2; jump++) {
            // JUMP[i - 1] relies on i running from 1 to JUMP.length; each jump ends back at y 64.
            move(server, "alice", JUMP.length, i -> "0.5 " + (64 + JUMP[i - 1]) + " 0.5");
        }
        assertEquals(0, count(server, "SPIDER HACK"));
    }

    @Test
    void climbingALadderOrStandingOnTheGroundIsNotFlagged() {
        run(server, "block 0 64 0 LADDER", "block 0 65 0 LADDER", "block 0 66 0 LADDER");
        climb(10);
        run(server, "block 0 64 0 AIR", "block 0 65 0 AIR", "block 0 66 0 AIR", "set alice onground true");
        climb(10);
        assertEquals(0, count(server, "SPIDER HACK"));
    }
}
