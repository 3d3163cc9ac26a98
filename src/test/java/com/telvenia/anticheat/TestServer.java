package com.telvenia.anticheat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/** Starts the stand-in server on the built plugin, as `java -jar standin.jar` does with the jar. */
public final class TestServer {

    private TestServer() {
    }

    /** Writes config (unless null) as the data folder's config.yml first, so the plugin keeps it. */
    public static StandInServer start(Path folder, String config) throws IOException {
        if (config != null) {
            Path dataFolder = Files.createDirectories(folder.resolve("plugins/WitherAC"));
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        StandInServer server = new StandInServer(folder, new PrintStream(OutputStream.nullOutputStream()));
        server.load(Path.of("target/classes"));
        return server;
    }

    public static void run(StandInServer server, String... actions) {
        for (String action : actions) {
            server.handle(action);
        }
    }

    /** How many printed lines contain the text. */
    public static long count(StandInServer server, String text) {
        return server.output().stream().filter(line -> line.contains(text)).count();
    }
}
