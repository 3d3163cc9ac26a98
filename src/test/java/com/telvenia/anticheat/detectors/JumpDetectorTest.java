/*
 * Tests jump detection by switching alice's on-ground flag and moving her between heights. A jump
 * straight to a full block above the ground is flagged on its second occurrence. A normal jump
 * arc, slime-block bounces, ladder climbing and head turns during a long fall are not flagged.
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

class JumpDetectorTest {

    /** Heights above the ground of a normal jump, move by move. */
    private static final double[] JUMP = {0.42, 0.75, 1.0, 1.17, 1.25, 1.26, 1.17, 1.02, 0.8, 0.5, 0.15};

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice");
    }

    @Test
    void aSecondJumpAboveTheLimitIsFlagged() {
        for (int jump = 0; jump < 2; jump++) {
            // Each round rises a full block in one airborne move, lands, then waits 400 ms; the
            // first round passes and the second is flagged.
            run(server, "set alice onground false", "move alice 0 65 0", "set alice onground true", "move alice 0 64 0",
                    "wait 400");
        }
        assertEquals(1, count(server,
                "alice flagged for ILLEGAL JUMP (INVALID ILLEGAL JUMP HEIGHT) (JUMP HACK) (1 violations)"));
    }

    @Test
    void bouncingOnASlimeBlockIsNotFlagged() {
        // A slime block under alice lets her bounce 0.55 high twice without a flag.
        server.handle("block 0 63 0 SLIME_BLOCK");
        for (int jump = 0; jump < 2; jump++) {
            run(server, "set alice onground false", "move alice 0 64.55 0", "set alice onground true",
                    "move alice 0 64 0", "wait 400");
        }
        assertEquals(0, count(server, "JUMP HACK"));
    }

    @Test
    void climbingALadderAndTurningTheHeadInALongFallAreNotInfiniteJumps() {
        // A three-block ladder column; 15 moves of 0.12 take her from 64 to 65.8 while off the
        // ground.
        for (int y = 64; y < 67; y++) {
            server.handle("block 0 " + y + " 0 LADDER");
        }
        server.handle("set alice onground false");
        move(server, "alice", 15, i -> "0.5 " + (64 + 0.12 * i) + " 0.5");
        assertEquals(0, count(server, "JUMP HACK"));

        // Flying to y 90 and then falling one block per move down to 76 is not a jump.
        run(server, "set alice flying true", "move alice 0 90 0", "set alice flying false");
        move(server, "alice", 14, i -> "0 " + (90 - i) + " 0");
        // Turning the head while standing still at 76 must not count as a fresh jump.
        run(server, "set alice yaw 90", "move alice 0 76 0", "set alice yaw 180", "move alice 0 76 0");
        assertEquals(0, count(server, "JUMP HACK"));
    }

    @Test
    void normalJumpsAreNotFlagged() {
        for (int jump = 0; jump < 3; jump++) {
            server.handle("set alice onground false");
            // Moves are numbered from 1, so move i takes JUMP[i - 1].
            move(server, "alice", JUMP.length, i -> "0 " + (64 + JUMP[i - 1]) + " 0");
            run(server, "set alice onground true", "move alice 0 64 0", "wait 400");
        }
        assertEquals(0, count(server, "JUMP HACK"));
    }
}
