/*
 * Tests KillAura checks on alice hitting bob: hits beyond reach, hits alternating between near and
 * far, and hits on a target behind her. Each of these is flagged under its own reason. Hits within
 * reach, sprint hits slightly further out, and steep downward hits on a target beside her are not
 * flagged.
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

class KillAuraDetectorTest {

    @TempDir
    Path folder;

    private StandInServer server;

    /** alice faces along +z, where bob stands. */
    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice", "join bob");
    }

    private void hitBob(int hits) {
        for (int i = 0; i < hits; i++) {
            // Hits are spaced 100 ms apart.
            run(server, "hit alice bob", "wait 100");
        }
    }

    @Test
    void repeatedHitsFromBeyondReachAreFlagged() {
        // At 5 blocks the first hit is not flagged and the second is.
        run(server, "move bob 0 64 5");
        hitBob(2);
        assertEquals(1, count(server, "alice flagged for KILLAURA (REACH HACKING) HACK (1 violations)"));
    }

    /** Reach is measured to the edge of bob's hitbox, 0.3 short of his centre. */
    @Test
    void hitsWithinReachAreNotFlaggedAndSprintingReachesFurther() {
        // At 3.6 the hitbox edge is 3.3 away. At 3.9 it is 3.6, which passes while sprinting and
        // is flagged within two hits once sprinting stops.
        run(server, "move bob 0 64 3.6");
        hitBob(3);
        run(server, "move bob 0 64 3.9", "set alice sprinting true");
        hitBob(3);
        assertEquals(0, count(server, "KILLAURA"));

        run(server, "set alice sprinting false");
        hitBob(2);
        assertEquals(1, count(server, "KILLAURA (REACH HACKING)"));
    }

    @Test
    void hitsLookingSteeplyDownAtATargetBesideAreNotFlagged() {
        // bob stands 0.6 ahead and alice looks 70 degrees down at him.
        run(server, "move bob 0 64 0.6", "set alice pitch 70");
        hitBob(3);
        assertEquals(0, count(server, "KILLAURA"));
    }

    @Test
    void hitsSwitchingBetweenNearAndFarAreFlagged() {
        run(server, "set alice pitch 30");
        for (int i = 0; i < 3; i++) {
            // Six hits switch between 0.3 and 3.4 blocks, yet the flag comes once, under the
            // hit-pattern reason.
            run(server, "move bob 0 64 0.3", "hit alice bob", "wait 100", "move bob 0 64 3.4", "hit alice bob", "wait 100");
        }
        assertEquals(1, count(server, "alice flagged for KILLAURA (HIT PATTERN) HACK (1 violations)"));
    }

    @Test
    void repeatedHitsOnATargetBehindAreFlagged() {
        // bob stands 2 blocks behind alice's facing, and three hits raise one angle flag.
        run(server, "move bob 0 64 -2");
        hitBob(3);
        assertEquals(1, count(server, "alice flagged for KILLAURA (ANGLE HACKING) HACK (1 violations)"));
    }
}
