// Stand-in for a Bukkit server (see README): it loads one plugin jar and drives it from typed actions,
// one a line. It is not a Minecraft server: no network, no game, only what WitherAC needs to run.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads one plugin and enables it, then drives it from text actions. Each handle call first runs
 * the scheduled tasks that real time has reached, then applies the action to online players, the
 * world or the plugin's commands. Results go both to the output list and to the given stream.
 */
public class StandInServer implements Server {

    private static final Set<String> PLAYER_ACTIONS =
            Set.of("op", "perm", "set", "effect", "move", "click", "slot", "hit", "fall", "gamemode", "chat");
    private static final Set<String> PLAYER_FLAGS =
            Set.of("onground", "sprinting", "flying", "allowflight", "swimming", "gliding", "vehicle");

    private final Path folder;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager();
    private final BanList banList = new BanList();
    private final World world = new World();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final long startMillis = System.currentTimeMillis();
    private long tick;
    private JavaPlugin plugin;
    private boolean stopped;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server whose plugins live in folder/plugins; every line it prints goes to out too. */
    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -jar standin.jar <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Path.of(""), System.out);
        server.load(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                server.print("error: " + e + (e.getCause() == null ? "" : ": " + e.getCause()));
            }
        }
        if (!server.stopped) {
            server.handle("stop");
        }
    }

    /** Reads plugin.yml from the jar (or class folder), loads its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load(Path pluginJar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toUri().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IOException("no plugin.yml in " + pluginJar);
        }
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, properties) -> commands.put(command,
                new PluginCommand(properties == null ? null : (String) properties.get("permission"))));
        try {
            plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot load " + description.get("main"), e);
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), commands, logger);
        plugin.onEnable();
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    private void print(String line) {
        output.add(line);
        out.println(line);
    }

    /** Runs one action, as typed on standard input. */
    public void handle(String line) {
        runDueTasks();
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        if (PLAYER_ACTIONS.contains(words[0])) {
            StandInPlayer player = online.get(words[1].toLowerCase(Locale.ROOT));
            if (player == null) {
                print(words[1] + " is not online");
            } else {
                act(player, words, line.trim());
            }
            return;
        }
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "block" -> world.setTypeAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), Material.valueOf(words[4]));
            case "wait" -> waitFor(Long.parseLong(words[1]));
            case "stop" -> {
                plugin.onDisable();
                stopped = true;
            }
            default -> runCommand(console, line.trim());
        }
    }

    /**
     * No PlayerJoinEvent is fired, and every join puts the player at 0, 64, 0 on the ground, while
     * Bukkit fires the event and restores the saved position.
     */
    private void join(String name) {
        String reason = banList.getReason(name);
        if (reason != null) {
            print(name + " was refused: " + reason);
            return;
        }
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(name));
        player.x = 0;
        player.y = 64;
        player.z = 0;
        player.flags.put("onground", true);
        online.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined");
    }

    private void act(StandInPlayer player, String[] words, String line) {
        switch (words[0]) {
            case "op" -> player.op = true;
            case "perm" -> player.permissions.add(words[2]);
            case "set" -> set(player, words[2], words[3]);
            case "effect" -> player.effects.put(PotionEffectType.valueOf(words[2]),
                    new PotionEffect(Integer.parseInt(words[3])));
            case "move" -> {
                double x = Double.parseDouble(words[2]);
                double y = Double.parseDouble(words[3]);
                double z = Double.parseDouble(words[4]);
                Location to = new Location(world, x, y, z, player.yaw, player.pitch);
                // The move is applied even if a listener cancels the event, unlike Bukkit, which
                // sends the player back.
                pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
                player.x = x;
                player.y = y;
                player.z = z;
            }
            case "click" -> pluginManager.callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR));
            case "slot" -> pluginManager.callEvent(new PlayerItemHeldEvent(player));
            case "hit" -> {
                StandInPlayer target = online.get(words[2].toLowerCase(Locale.ROOT));
                if (target == null) {
                    print(words[2] + " is not online");
                } else {
                    pluginManager.callEvent(new EntityDamageByEntityEvent(player, target));
                }
            }
            case "fall" -> {
                // The damage goes ahead even if the event is cancelled, and here it only prints,
                // while Bukkit lowers health.
                pluginManager.callEvent(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL));
                player.damage(Double.parseDouble(words[2]));
            }
            case "gamemode" -> {
                PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(player, GameMode.valueOf(words[2]));
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    print("the game mode change of " + player.name + " was cancelled");
                } else {
                    player.gameMode = event.getNewGameMode();
                    print(player.name + " is now in " + player.gameMode);
                }
            }
            default -> {
                // Any text, chat included, fires PlayerCommandPreprocessEvent and then runs as a
                // command with its first character dropped, while Bukkit fires this event only for
                // text that starts with a slash and sends other text as chat.
                String message = line.split("\\s+", 3)[2];
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    print("the command of " + player.name + " was cancelled: " + message);
                } else {
                    runCommand(player, message.substring(1));
                }
            }
        }
    }

    private void set(StandInPlayer player, String state, String value) {
        if (PLAYER_FLAGS.contains(state)) {
            player.flags.put(state, Boolean.parseBoolean(value));
            return;
        }
        switch (state) {
            case "yaw" -> player.yaw = Float.parseFloat(value);
            case "pitch" -> player.pitch = Float.parseFloat(value);
            case "velocity" -> {
                String[] parts = value.split(",");
                player.velocity = new Vector(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                        Double.parseDouble(parts[2]));
            }
            default -> throw new IllegalArgumentException("unknown state " + state);
        }
    }

    private void runCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split("\\s+");
        // Only command names from plugin.yml match, not their aliases, which Bukkit also
        // registers.
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print(sender.getName() + " ran /" + commandLine);
        } else if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("You do not have the permission " + command.getPermission());
        } else {
            command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    private void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(Math.min(left, 50));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            runDueTasks();
        }
    }

    /** Runs every tick that real time has reached, one tick per 50 ms since the start. */
    private void runDueTasks() {
        // Tasks run only when handle or waitFor calls this, which catches up all missed ticks at
        // once, unlike Bukkit, whose scheduler runs them every 50 ms on its own.
        long now = (System.currentTimeMillis() - startMillis) / 50;
        while (tick < now) {
            tick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.next <= tick) {
                    task.next += task.period;
                    task.run.run();
                }
            }
        }
    }

    @Override
    public void scheduleTask(Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + Math.max(1, delay), period));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        // The type is ignored, so every type gives the same list, while Bukkit keeps separate name
        // and IP lists.
        return banList;
    }

    private static final class Task {
        private final Runnable run;
        private final long period;
        private long next;

        private Task(Runnable run, long next, long period) {
            this.run = run;
            this.next = next;
            this.period = period;
        }
    }

    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid = UUID.randomUUID();
        private final Set<String> permissions = new HashSet<>();
        private final Map<String, Boolean> flags = new HashMap<>();
        private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
        private boolean op;
        private GameMode gameMode = GameMode.SURVIVAL;
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;
        private Vector velocity = new Vector(0, 0, 0);

        private StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z, yaw, pitch);
        }

        @Override
        public Vector getVelocity() {
            return new Vector(velocity.getX(), velocity.getY(), velocity.getZ());
        }

        @Override
        public double getWidth() {
            // The size is fixed here, while Bukkit's player gets shorter when sneaking, swimming
            // or gliding.
            return 0.6;
        }

        @Override
        public double getHeight() {
            return 1.8;
        }

        @Override
        public Location getEyeLocation() {
            return new Location(world, x, y + 1.62, z, yaw, pitch);
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Permission defaults from plugin.yml are not applied, unlike Bukkit, where a
            // permission whose default is true is granted to everyone.
            return op || permissions.contains(permission);
        }

        @Override
        public GameMode getGameMode() {
            return gameMode;
        }

        @Override
        public boolean hasPotionEffect(PotionEffectType type) {
            return effects.containsKey(type);
        }

        @Override
        public PotionEffect getPotionEffect(PotionEffectType type) {
            return effects.get(type);
        }

        @Override
        public boolean isFlying() {
            return flags.getOrDefault("flying", false);
        }

        @Override
        public boolean getAllowFlight() {
            return flags.getOrDefault("allowflight", false);
        }

        @Override
        public boolean isInsideVehicle() {
            return flags.getOrDefault("vehicle", false);
        }

        @Override
        public boolean isGliding() {
            return flags.getOrDefault("gliding", false);
        }

        @Override
        public boolean isSwimming() {
            return flags.getOrDefault("swimming", false);
        }

        @Override
        public boolean isOnGround() {
            return flags.getOrDefault("onground", false);
        }

        @Override
        public boolean isSprinting() {
            return flags.getOrDefault("sprinting", false);
        }

        @Override
        public void kickPlayer(String message) {
            // This only removes and prints, while Bukkit also fires PlayerKickEvent and
            // PlayerQuitEvent.
            if (online.remove(name.toLowerCase(Locale.ROOT), this)) {
                print(name + " was kicked: " + message);
            }
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }

        @Override
        public void damage(double amount) {
            print(name + " took " + amount + " damage");
        }
    }
}
