/*
 * Checks when alice's moves come too fast, setting their timing with a wait between moves after a
 * 300 wait that follows her join. Moves with no wait are flagged from the fourteenth, moves 50
 * apart are not, and a 300 wait before a burst keeps it unflagged.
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

class TimerDetectorTest {

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice", "wait 300");
    }

    /** Small steps, so only the timing of the moves is judged. */
    private void step(int moves, String between) {
        // z restarts at 0.01 each call, so a later call steps back slightly.
        for (int i = 1; i <= moves; i++) {
            run(server, "move alice 0 64 " + (0.01 * i), between);
        }
    }

    @Test
    void manyMovesMuchFasterThanATickAreFlagged() {
        step(13, "wait 0");
        assertEquals(0, count(server, "TIMER"));

        // The fourteenth move with no wait between is the first flagged.
        step(1, "wait 0");
        assertEquals(1, count(server, "alice flagged for TIMER (TIMER SPEED) HACK (1 violations)"));
    }

    @Test
    void movesATickApartAreNotFlagged() {
        step(30, "wait 50");
        assertEquals(0, count(server, "TIMER"));
    }

    @Test
    void fastMovesSoonAfterALagSpikeAreNotFlagged() {
        step(1, "wait 300");
        step(30, "wait 0");
        assertEquals(0, count(server, "TIMER"));
    }
}
