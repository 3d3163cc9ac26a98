// Stand-in for Discord's REST API (see README): it takes a bot's channel messages on 127.0.0.1 and
// prints them. It is not Discord: one bot token, no guilds, no storage.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Takes message posts over HTTP on the loopback address, checks the bot token, and prints each
 * message as "#channel: content".
 */
public class DiscordStandIn {

    private final String token;
    private final PrintStream out;
    private final HttpServer server;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong nextMessageId = new AtomicLong(1);

    /** Listens on 127.0.0.1 at the port (0: any free one) for bots with the token. */
    public DiscordStandIn(int port, String token, PrintStream out) throws IOException {
        this.token = token;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp standin.jar standin.DiscordStandIn <port> <bot token>");
            System.exit(2);
        }
        DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("Discord stand-in on http://127.0.0.1:" + discord.getPort() + "/api/v10");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** POST .../channels/{id}/messages with a JSON body {"content": ...}. */
    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int last = path.length - 1;
        if (!exchange.getRequestMethod().equals("POST") || last < 2 || !path[last].equals("messages")
                || !path[last - 2].equals("channels")) {
            reply(exchange, 404, "{\"message\": \"404: Not Found\", \"code\": 0}");
            return;
        }
        if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"message\": \"401: Unauthorized\", \"code\": 0}");
            return;
        }
        // JSON is YAML too, so the stand-in server's YAML reader parses the body
        Map<?, ?> message = new Yaml().load(exchange.getRequestBody());
        // Any channel id is taken, with no check that the channel exists or that the bot may post
        // there, unlike Discord.
        String channel = path[last - 1];
        String content = String.valueOf(message.get("content"));
        output.add("#" + channel + ": " + content);
        out.println("#" + channel + ": " + content);
        // Message ids count up from 1, unlike Discord's snowflake ids, and the reply holds only
        // id, channel_id and content.
        reply(exchange, 200, "{\"id\": \"" + nextMessageId.getAndIncrement() + "\", \"channel_id\": \"" + channel
                + "\", \"content\": \"" + content.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(body);
        }
    }
}
