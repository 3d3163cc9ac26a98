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

class SpeedDetectorTest {

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice");
    }

    @Test
    void movesFarAboveWalkingSpeedAreFlaggedFromTheNinth() {
        // Eight one-block moves, z 1 to 8, pass; the ninth at the same pace is the first flag.
        move(server, "alice", 8, i -> "0 64 " + i);
        assertEquals(0, count(server, "SPEED HACK"));

        server.handle("move alice 0 64 9");
        assertEquals(1, count(server, "alice flagged for excessive movement speed (SPEED HACK) (1 violations)"));
    }

    @Test
    void walkingPaceIsNotFlagged() {
        move(server, "alice", 20, i -> "0 64 " + (0.2 * i));
        assertEquals(0, count(server, "SPEED HACK"));
    }

    @Test
    void sprintingOnIceIsNotFlagged() {
        for (int z = 0; z <= 5; z++) {
            // Ice at y 63 spans z 0 to 5, under all twelve 0.4 moves, which end at z 4.8.
            server.handle("block 0 63 " + z + " ICE");
        }
        run(server, "set alice sprinting true");
        move(server, "alice", 12, i -> "0 64 " + (0.4 * i));
        assertEquals(0, count(server, "SPEED HACK"));
    }

    @Test
    void sprintingWidensTheLimitThatFlagsAWalker() {
        run(server, "set alice sprinting true");
        move(server, "alice", 12, i -> "0 64 " + (0.28 * i));
        assertEquals(0, count(server, "SPEED HACK"));

        run(server, "set alice sprinting false", "wait 200");
        // Resuming at z 3.36, where the twelve sprinting moves of 0.28 ended, the same pace
        // without sprinting gives four flags.
        move(server, "alice", 12, i -> "0 64 " + (3.36 + 0.28 * i));
        assertEquals(4, count(server, "SPEED HACK"));
    }
}
