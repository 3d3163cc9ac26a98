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

class NoFallDetectorTest {

    @TempDir
    Path folder;

    private StandInServer server;

    /** alice is lifted to y 74, then claims to be on the ground for each block of the way down. */
    @BeforeEach
    void startHighUp() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice", "move alice 0 74 0");
    }

    @Test
    void aLongFallWithoutFallDamageIsFlaggedAndDamaged() {
        // i runs 1 to 8, so she passes y 73 to 66, eight blocks down, unflagged.
        move(server, "alice", 8, i -> "0 " + (74 - i) + " 0");
        assertEquals(0, count(server, "NOFALL HACK"));

        move(server, "alice", 1, i -> "0 65 0");
        // At y 65 she is nine blocks down, the first flagged move; 6.0 is those nine blocks less
        // three.
        assertEquals(1, count(server, "alice flagged for no fall damage () (NOFALL HACK) (1 violations)"));
        assertEquals(1, count(server, "alice took 6.0 damage"));

        move(server, "alice", 1, i -> "0 64 0");
        // One more block must not flag or damage her again.
        assertEquals(1, count(server, "NOFALL HACK"));
        assertEquals(1, count(server, "alice took"));
    }

    @Test
    void aFallThatTookFallDamageIsNotFlagged() {
        run(server, "fall alice 7");
        move(server, "alice", 10, i -> "0 " + (74 - i) + " 0");
        assertEquals(0, count(server, "NOFALL HACK"));
    }

    @Test
    void aFallThroughHayIsNotFlagged() {
        for (int y = 64; y < 74; y++) {
            // Hay fills y 64 to 73, every block of the ten-move descent.
            server.handle("block 0 " + y + " 0 HAY_BLOCK");
        }
        move(server, "alice", 10, i -> "0 " + (74 - i) + " 0");
        assertEquals(0, count(server, "NOFALL HACK"));
    }
}
