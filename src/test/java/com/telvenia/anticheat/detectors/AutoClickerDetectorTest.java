/*
 * Tests click-rate detection. Clicks sent with no wait between them all fall within one second, so
 * 21 exceed the limit of 20. A hotbar change opens a 100 ms window in which clicks are ignored.
 * Short or irregular sequences are not flagged.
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

class AutoClickerDetectorTest {

    @TempDir
    Path folder;

    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder, null);
        run(server, "join alice");
    }

    private void click(int clicks) {
        for (int i = 0; i < clicks; i++) {
            server.handle("click alice");
        }
    }

    @Test
    void moreThanTwentyClicksInASecondAreFlagged() {
        click(21);
        assertEquals(1, count(server, "alice flagged for AUTOCLICKER HACK (1 violations)"));
    }

    @Test
    void clicksWithinATenthOfASecondOfAHotbarChangeAreNotReported() {
        // All 21 clicks fall inside the grace window after the slot change.
        run(server, "slot alice 2");
        click(21);
        assertEquals(0, count(server, "AUTOCLICKER HACK"));

        run(server, "wait 150");
        // 150 ms later the window has closed while the earlier clicks are still within the last
        // second, so this 22nd click is flagged.
        click(1);
        assertEquals(1, count(server, "AUTOCLICKER HACK"));
    }

    @Test
    void aBurstOfFourEvenClicksIsTooShortToJudge() {
        // Four clicks 70 ms apart are evenly timed, but too few to be judged.
        for (int i = 0; i < 4; i++) {
            run(server, "click alice", "wait 70");
        }
        assertEquals(0, count(server, "AUTOCLICKER HACK"));
    }

    @Test
    void irregularHumanClickingIsNotFlagged() {
        // Alternating gaps of 60 and 140 ms make 10 clicks a second, half the limit, with uneven
        // spacing.
        for (int i = 0; i < 10; i++) {
            run(server, "click alice", "wait 60", "click alice", "wait 140");
        }
        assertEquals(0, count(server, "AUTOCLICKER HACK"));
    }
}
