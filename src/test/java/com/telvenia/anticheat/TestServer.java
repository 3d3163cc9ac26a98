package com.telvenia.anticheat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntFunction;

import standin.StandInServer;

/** Starts the stand-in server on the built plugin, as `java -jar standin.jar` does with the jar. */
public final class TestServer {

    private TestServer() {
    }

    /** Writes config (unless null) as the data folder's config.yml first, so the plugin keeps it. */
    public static StandInServer start(Path folder, String config) throws IOException {
        // With null config, the folder is left without a config.yml, so the plugin writes its
        // default.
        if (config != null) {
            Path dataFolder = Files.createDirectories(folder.resolve("plugins/WitherAC"));
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        // Console printing is discarded. Tests read the lines through output().
        StandInServer server = new StandInServer(folder, new PrintStream(OutputStream.nullOutputStream()));
        // Loads the compiled plugin, so the main classes must be built first.
        server.load(Path.of("target/classes"));
        return server;
    }

    public static void run(StandInServer server, String... actions) {
        for (String action : actions) {
            server.handle(action);
        }
    }

    /**
     * Moves the player the given number of times, 50 ms apart as a client sends them; move i (from
     * 1) goes to position.apply(i), as "x y z".
     */
    public static void move(StandInServer server, String player, int moves, IntFunction<String> position) {
        for (int i = 1; i <= moves; i++) {
            // A 50 ms wait follows every move, including the last.
            run(server, "move " + player + " " + position.apply(i), "wait 50");
        }
    }

    /** How many printed lines contain the text. */
    public static long count(StandInServer server, String text) {
        // Counts matching lines, not occurrences within a line.
        return server.output().stream().filter(line -> line.contains(text)).count();
    }
}
