/*
 * Checks plugin startup. With no config.yml present, the bundled default is written unchanged into
 * the data folder, exactly the ten detector listeners are registered, the enable message appears
 * once, and a bare /wac prints the usage line.
 */
package com.telvenia.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class WitherACTest {

    @TempDir
    Path folder;

    @Test
    void startWritesConfigRegistersTheTenDetectorsAndAnswersWac() throws Exception {
        StandInServer server = TestServer.start(folder, null);

        assertEquals(Files.readString(Path.of("target/classes/config.yml")),
                Files.readString(folder.resolve("plugins/WitherAC/config.yml")));
        // Class names are stripped of their package and sorted, so the check holds whatever order
        // the listeners are registered in.
        assertEquals("AutoClickerDetector FlyDetector JesusDetector JumpDetector KillAuraDetector NoFallDetector "
                        + "SpeedDetector SpiderDetector TimerDetector UnauthorizedAccessDetector",
                server.getPluginManager().getListeners().stream()
                        .map(listener -> listener.getClass().getName().replace("com.telvenia.anticheat.detectors.", ""))
                        .sorted().collect(Collectors.joining(" ")));
        assertEquals(1, TestServer.count(server, "WitherAC has been enabled!"));

        server.handle("wac");
        assertEquals(1, TestServer.count(server, "§cUsage: /wac violations <player> [reason]"));
    }
}
