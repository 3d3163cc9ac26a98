/*
 * Tests Discord notifications end to end. Each test starts a DiscordStandIn HTTP endpoint on a
 * port chosen at start, writes a config that points the plugin's api-url at it, and makes alice
 * trip the Speed detector. It then polls what the endpoint or the server printed. The cases cover
 * what reaches the channel, how a refused bot token is logged, and how the send switches suppress
 * message types.
 */
package com.telvenia.anticheat;

import static com.telvenia.anticheat.TestServer.count;
import static com.telvenia.anticheat.TestServer.move;
import static com.telvenia.anticheat.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;
import standin.StandInServer;

class DiscordNotifierTest {

    @TempDir
    Path folder;

    private DiscordStandIn discord;

    @BeforeEach
    void startDiscord() throws Exception {
        // Port 0 lets the endpoint pick a free port, read back through getPort; the string passed
        // here is the only bot token it accepts, and its log output is discarded.
        discord = new DiscordStandIn(0, "secret", new PrintStream(OutputStream.nullOutputStream()));
    }

    @AfterEach
    void stopDiscord() {
        discord.stop();
    }

    /** Discord on, pointed at the stand-in; Speed kicks at 1 and bans at the given count. */
    private StandInServer start(String token, String switches, int speedBan) throws Exception {
        // In formatted() each %% becomes one %, giving the plugin's %player% and %reason%
        // placeholders. The ban message is single-quoted YAML, so its double quotes and its one
        // backslash reach Discord literally. The switches text is appended as extra keys under
        // discord:, which is why callers indent it by two spaces.
        StandInServer server = TestServer.start(folder, """
                thresholds:
                  kick:
                    speed: 1
                  ban:
                    speed: %d
                messages:
                  staff:
                    violation: "%%player%% flagged for %%reason%%"
                    ban: '"%%player%%" \\ banned for %%reason%%'
                    kick: "%%player%% kicked for %%reason%%"
                discord:
                  enabled: true
                  bot-token: %s
                  channel-id: "42"
                  api-url: http://127.0.0.1:%d/api/v10
                %s""".formatted(speedBan, token, discord.getPort(), switches));
        run(server, "join alice");
        // From the 9th move on, each move is a Speed flag
        move(server, "alice", 9, i -> "0 64 " + i);
        return server;
    }

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 s in all, so a message that arrives after
     * the triggering move still counts.
     */
    private static boolean await(Supplier<List<String>> output, String text) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            if (output.get().stream().anyMatch(line -> line.contains(text))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void aBanReachesTheChannelWithTheBotToken() throws Exception {
        // Kick and ban both trigger at the first flag; the exact list shows that only the ban
        // message, with no flag or kick message, was sent.
        start("secret", "  send-detections: false\n", 1);

        assertTrue(await(discord::output, "#42: \"alice\" \\ banned for Speed"));
        assertEquals(List.of("#42: \"alice\" \\ banned for Speed"), discord.output());
    }

    @Test
    void aWrongTokenIsRefusedAndLogged() throws Exception {
        // A token the endpoint does not accept is answered with HTTP 401, which the plugin logs as
        // a warning; the endpoint records nothing.
        StandInServer server = start("wrong", "", 1);

        assertTrue(await(server::output, "[WARNING] [WitherAC] Discord refused the message: HTTP 401"));
        assertEquals(List.of(), discord.output());
    }

    @Test
    void withSendKicksOffAKickSendsNothing() throws Exception {
        // With the ban at 5, the single flag only kicks; the 500 ms sleep gives a late kick
        // message time to arrive before the exact list is checked.
        StandInServer server = start("secret", "  send-kicks: false\n", 5);
        assertEquals(1, count(server, "alice was kicked"));

        assertTrue(await(discord::output, "#42: alice flagged for Speed"));
        Thread.sleep(500);
        assertEquals(List.of("#42: alice flagged for Speed"), discord.output());
    }
}
