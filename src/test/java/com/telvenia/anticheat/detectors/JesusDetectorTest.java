/*
 * Tests water-walking detection over a five-by-three pool of water at y 63, covering x -1 to 3 and
 * z 0 to 2. alice moves at y 64, on the surface, down the middle row at z 1.5.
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

class JesusDetectorTest {

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void startBesideALake() throws Exception {
        server = TestServer.start(folder, null);
        for (int x = -1; x <= 3; x++) {
            for (int z = 0; z <= 2; z++) {
                server.handle("block " + x + " 63 " + z + " WATER");
            }
        }
        run(server, "join alice");
    }

    @Test
    void walkingOverOpenWaterIsFlaggedFromTheFifthMove() {
        // Four moves from x 0.2 to 0.8 stay unflagged; the fifth, to x 1.0, is the first one
        // flagged.
        move(server, "alice", 4, i -> (0.2 * i) + " 64 1.5");
        assertEquals(0, count(server, "JESUS HACK"));

        move(server, "alice", 1, i -> "1.0 64 1.5");
        assertEquals(1, count(server, "alice flagged for JESUS HACK (1 violations)"));
    }

    @Test
    void swimmingAtTheSurfaceIsNotFlagged() {
        // A second water layer below lets alice float at y 63.6, inside the water, as a swimmer
        // does.
        for (int x = -1; x <= 3; x++) {
            for (int z = 0; z <= 2; z++) {
                server.handle("block " + x + " 62 " + z + " WATER");
            }
        }
        move(server, "alice", 10, i -> (0.2 * i) + " 63.6 1.5");
        assertEquals(0, count(server, "JESUS HACK"));
    }

    @Test
    void walkingAlongTheShoreIsNotFlagged() {
        // A stone row at z -1 lines the pool; walking at z 0.5, beside it, counts as the shore.
        for (int x = -1; x <= 3; x++) {
            server.handle("block " + x + " 63 -1 STONE");
        }
        move(server, "alice", 10, i -> (0.2 * i) + " 64 0.5");
        assertEquals(0, count(server, "JESUS HACK"));
    }
}
