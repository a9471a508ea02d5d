package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in of the game server (Bukkit/CraftBukkit 1.7), not the real one. It keeps players,
 * operators and bans in memory, loads the plug-ins of its plugins folder, ticks the scheduler 20
 * times a second on its main thread and runs the console commands {@code join NAME},
 * {@code quit NAME}, {@code op NAME} and {@code stop}.
 */
public class Server {
    private static final long TICK_NANOS = TimeUnit.SECONDS.toNanos(1) / 20;

    private final Logger logger = Logger.getAnonymousLogger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final Map<String, CraftPlayer> players = new ConcurrentHashMap<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    private volatile boolean running = true;
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }
    };

    /** A server whose plug-ins are in {@code folder/plugins}; it becomes {@link Bukkit}'s server. */
    public Server(File folder) {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // System.out as it is now: a plug-in may have replaced it
                System.out.println("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null)
                    record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        pluginManager = new PluginManager(new File(folder, "plugins"), scheduler, logger);
        for (BanList.Type type : BanList.Type.values())
            banLists.put(type, new BanList());
        Bukkit.setServer(this);
    }

    /** Starts the server in the working folder with the plug-ins of plugins/, and reads the console. */
    public static void main(String[] args) throws Exception {
        final Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            server.getPluginManager().loadPlugin(jar);
        server.getPluginManager().enablePlugins();
        Thread console = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null;)
                    server.dispatchCommand(server.getConsoleSender(), line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.run();
        System.exit(0);
    }

    /** The main thread's tick loop, until {@link #shutdown()}; then the plug-ins are disabled. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            scheduler.mainThreadHeartbeat();
            for (Player player : getOnlinePlayers())
                ((CraftPlayer) player).tick();
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        pluginManager.disablePlugins();
        logger.info("Server stopped");
    }

    public void shutdown() {
        running = false;
    }

    /** Disables, then enables every plug-in. */
    public void reload() {
        pluginManager.disablePlugins();
        pluginManager.enablePlugins();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        // Only these four console lines run, and anything else returns false. Bukkit also
        // dispatches commands that plug-ins register.
        switch (words.length == 2 ? words[0] + " NAME" : words[0]) {
            case "stop":
                sender.sendMessage("Stopping the server");
                shutdown();
                return true;
            case "join NAME":
                getOfflinePlayer(words[1]).join();
                return true;
            case "quit NAME":
                getOfflinePlayer(words[1]).kickPlayer("Disconnected");
                return true;
            case "op NAME":
                getOfflinePlayer(words[1]).setOp(true);
                sender.sendMessage("Opped " + words[1]);
                return true;
            default:
                sender.sendMessage("Unknown command: " + commandLine.trim());
                return false;
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Player[] getOnlinePlayers() {
        return players.values().stream().filter(CraftPlayer::isOnline).toArray(Player[]::new);
    }

    /** The players who have joined at least once. */
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().stream().filter(p -> p.isOnline() || p.hasPlayedBefore()).toArray(OfflinePlayer[]::new);
    }

    /** Never null: a player the server knows, or a new one. */
    public CraftPlayer getOfflinePlayer(String name) {
        return players.computeIfAbsent(name, n -> new CraftPlayer(this, n));
    }

    /** The online player of that name, or null. */
    public Player getPlayer(String name) {
        CraftPlayer player = players.get(name);
        return player != null && player.isOnline() ? player : null;
    }

    public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> operators = new HashSet<>();
        for (CraftPlayer player : players.values())
            if (player.isOp())
                operators.add(player);
        return operators;
    }

    public Set<OfflinePlayer> getBannedPlayers() {
        Set<OfflinePlayer> banned = new HashSet<>();
        for (BanEntry entry : getBanList(BanList.Type.NAME).getBanEntries())
            banned.add(getOfflinePlayer(entry.getTarget()));
        return banned;
    }

    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    /**
     * This is a fixed name, which the tests expect. Bukkit gives the configured server name.
     */
    public String getServerName() {
        return "Stand-in Server";
    }

    /**
     * This is fixed at 20; Bukkit gives the limit set in server.properties.
     */
    public int getMaxPlayers() {
        return 20;
    }

    public String getVersion() {
        return "stand-in (MC: 1.7.10)";
    }

    public String getBukkitVersion() {
        return "1.7.10-R0.1-SNAPSHOT";
    }
}
