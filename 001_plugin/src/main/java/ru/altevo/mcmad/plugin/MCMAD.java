package ru.altevo.mcmad.plugin;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.v1_5_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.altevo.mcmad.plugin.pluginintegration.EssentialsPluginIntegration;
import ru.altevo.mcmad.plugin.pluginintegration.PluginIntegration;

public class MCMAD extends JavaPlugin implements Listener {
    public static final String prefix = ChatColor.DARK_GREEN + "[" + ChatColor.GREEN + "MCMAD" + ChatColor.DARK_GREEN + "] " + ChatColor.YELLOW;
    private String DB_URL;
    ServerSocket ss;
    public Logger log = Logger.getLogger("MCMAD");
    String password;
    private static final boolean DEBUG = false;
    private static final String ERROR_CODE = "error_code";
    private static final int ERROR_UNKNOWN_ACTION = 0;
    private static final int ERROR_AUTH_FAILED = 1;
    private static final int ERROR_PERMISSION_FAILED = 2;
    private static final int ERROR_OBJECT_NOT_FOUND = 3;
    private static final int ERROR_MCMAD_SERVER_WARNING = 4;
    private static final int ERROR_PROTOCOL = 5;
    private static final int ERROR_DECRYPT = 6;
    private static final int ERROR_JSON_SYNTAX = 7;
    private static final int ERROR_PLGINT_NOT_AVAILABLE = 8;
    private static final int PROTOCOL_VERSION = 2;
    OperatingSystemMXBean opBean = ManagementFactory.getOperatingSystemMXBean();
    boolean cpu_profile_available = true;
    private int online = 0;
    private int update_times = 0;
    private int online_max = 0;
    private int online_min = 0;
    private int new_players = 0;
    int online_max_ever = 0;
    private double cpu_load = 0;
    private int memory = 0;
    private int tps = 0;
    PrivateKey privateKey;
    PublicKey publicKey;
    final EssentialsPluginIntegration ESSENTIALS = new EssentialsPluginIntegration();
    final PluginIntegration<?> plgint[] = new PluginIntegration<?>[] {
            ESSENTIALS
    };
    public static MCMAD instance;
    List<DataOutputStream> toLog = new ArrayList<DataOutputStream>();
    @Override
    public void onEnable() {
        MCMAD.instance = this;
        System.setOut(new PrintStream(System.out) {
            @Override
            public void print(String s) {
                super.print(s);
                byte[] b = s.getBytes();
                for (Iterator<DataOutputStream> it = toLog.iterator(); it.hasNext();) {
                    DataOutputStream s123 = it.next();
                    try {
                        s123.writeInt(b.length);
                        s123.write(b, 0, b.length);
                    } catch (Exception e) {
                        it.remove();
                    }
                }
            }
        });

        if (!getDataFolder().exists())
            getDataFolder().mkdir();
        DB_URL = "jdbc:sqlite:" + getDataFolder().getPath() + "/data.db";
        File prK;
        File puK;
        boolean loadFailed = true;
        prK = new File (getDataFolder(), "private.der");
        puK = new File (getDataFolder(), "public.der");
        if (prK.exists() && puK.exists()) {
            log.info("Loading keys");
            try {
                FileInputStream fis = new FileInputStream(puK);
                byte[] encodedPublicKey = new byte[(int) puK.length()];
                fis.read(encodedPublicKey);
                fis.close();
                fis = new FileInputStream(prK);
                byte[] encodedPrivateKey = new byte[(int) prK.length()];
                fis.read(encodedPrivateKey);
                fis.close();
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(DatatypeConverter.parseBase64Binary(new String(encodedPublicKey)));
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(DatatypeConverter.parseBase64Binary(new String(encodedPrivateKey)));
                publicKey = keyFactory.generatePublic(publicKeySpec);
                privateKey = keyFactory.generatePrivate(privateKeySpec);
                log.info("Loaded");
                loadFailed = false;
            } catch (NoSuchAlgorithmException e) {
                log.log(Level.WARNING, "Cannot start MCMADPlugin (crypto error), aborting", e);
                return;
            } catch (IOException | InvalidKeySpecException e) {
                log.log(Level.WARNING, "Cannot load keys, generating new", e);
            }
        }
        if (loadFailed) {
            try {
                log.info("Generating crypto keys...");
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(2048);
                KeyPair kp = kpg.generateKeyPair();
                privateKey = kp.getPrivate();
                publicKey = kp.getPublic();
                byte[] puData = DatatypeConverter.printBase64Binary(publicKey.getEncoded()).getBytes();
                byte[] prData = DatatypeConverter.printBase64Binary(privateKey.getEncoded()).getBytes();
                FileOutputStream o = new FileOutputStream(puK);
                o.write(puData);
                o.close();
                o = new FileOutputStream(prK);
                o.write(prData);
                o.close();
                log.info("Generated");
            } catch (Exception e) {
                log.log(Level.ALL, "Cannot start MCMADPlugin (crypto error), aborting", e);
                return;
            }
        }
        queryWR("CREATE TABLE IF NOT EXISTS status(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp TIMESTAMP, online FLOAT, online_max INT, online_min INT, new_players INT, tps FLOAT, cpu_load FLOAT, memory INT)");
        queryWR("CREATE TABLE IF NOT EXISTS config(`key` VARCHAR(11) PRIMARY KEY NOT NULL, `value` VARCHAR(30))");
        queryWR("DELETE FROM status WHERE `timestamp` < " + (System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3));
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override public void run() {
                online += Bukkit.getOnlinePlayers().length;
                cpu_load += opBean.getSystemLoadAverage();
                cpu_profile_available = cpu_load != -1;
                memory += (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
                ++update_times;
                tps += Lag.getTPS();
            }
        }, 0, 1000 * 60);
        t.schedule(new TimerTask() {
            @Override public void run() {
                queryWR("INSERT INTO status(`timestamp`, `online`, `online_min`, `online_max`, `new_players`, `tps`, `cpu_load`, 'memory') VALUES ('"
                        + System.currentTimeMillis() + "', '"
                        + ((float)online / update_times) + "', '"
                        + online_min + "', '"
                        + online_max + "', '"
                        + new_players + "', '"
                        + ((float)tps / update_times) + "', '"
                        + ((float)cpu_load / update_times) + "', '"
                        + Math.round((float)memory / update_times) + "')");
                queryWR("DELETE FROM status WHERE `timestamp` < " + (System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3));
                online = 0; update_times = 0;
                online_min = online_max = Bukkit.getOnlinePlayers().length;
                tps = 0; cpu_load = 0;
                memory = 0; new_players = 0;
            }
        }, 0, 1000 * 60 * 30);
        online_max_ever = Integer.valueOf(getConfig("max", "0"));
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Lag(), 100L, 1L);
        try {
            ss = new ServerSocket(getConfig().getInt("port", 5412));
            log.info("Started MCMAD server with port " + ss.getLocalPort());
            saveDefaultConfig();
            password = getConfig().getString("password");
            Thread server = new Thread(new ConnectionAcceptor(this));
            server.setName("MCMAD Server");
            server.start();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        getServer().getScheduler().runTask(this, new Runnable() {
            @Override
            public void run() {
                for (PluginIntegration<?> pi : plgint) {
                    pi.initAccess();
                }
            }
        });
    }

    protected Player getPlayer(String name) {
        for (Player p : this.getServer().getOnlinePlayers()) {
            if (p.getName().equals(name))
                return p;
        }
        return null;
    }

    private String getConfig(String key, String def) {
        ResultSet set = query("SELECT * FROM config WHERE `key` = '" + key + "'");
        try {
            if (set.next()) {
                String s = set.getString("value");
                set.close();
                return s;
            }
            queryWR("INSERT INTO config(`key`, `value`) VALUES ('" + key + "', '" + def + "')");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return def;
    }

    private void setConfig(String key, String value) {
        ResultSet set = query("SELECT * FROM config WHERE `key` = '" + key + "'");
        try {
            if (set.next()) {
                set.close();
                queryWR("UPDATE config SET `value` = '" + value + "' WHERE `key` = '" + key + "'");
            } else {
                queryWR("INSERT INTO config(`key`, `value`) VALUES ('" + key + "', '" + value + "')");

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        if (Bukkit.getOnlinePlayers().length > online_max)
            online_max = Bukkit.getOnlinePlayers().length;
        if (Bukkit.getOnlinePlayers().length > online_max_ever) {
            log.finest(prefix + "New online record!");
            online_max_ever = Bukkit.getOnlinePlayers().length;
        }
        if (!((CraftPlayer)e.getPlayer()).hasPlayedBefore())
            ++new_players;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        if (Bukkit.getOnlinePlayers().length < online_min)
            online_min = Bukkit.getOnlinePlayers().length;
    }

    @Override
    public void onDisable() {
        try {
            ss.close();
            setConfig("max", String.valueOf(online_max_ever));
            log.fine("Closed MCMAD server");
            toLog.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sayToAdmin(String msg) {
        for (Player player : getServer().getOnlinePlayers()) {
            if (player.isOp()) {
                player.sendMessage(prefix + ChatColor.DARK_RED + "Plugin error:");
                player.sendMessage(ChatColor.RED + " > " + msg);
            }
        }
    }

    final ResultSet query(String query) {
        // Read
        ResultSet result = null;
        Connection c1;
        try {
            Class.forName("org.sqlite.JDBC");
            c1 = DriverManager.getConnection(DB_URL);
            Statement st = c1.createStatement();
            result = st.executeQuery(query);

        } catch (SQLException e) {
            sayToAdmin(e.getMessage());
            log.warning(query);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            sayToAdmin(e.getMessage());
            log.warning(query);
            e.printStackTrace();
        }

        return result;
    }

    private int queryWR(String query) {
        int result = 0;
        // Write
        Connection c1;
        try {
            Class.forName("org.sqlite.JDBC");
            c1 = DriverManager.getConnection(DB_URL);
            Statement st = c1.createStatement();
            result = st.executeUpdate(query);
            c1.close();

        } catch (SQLException e) {
            sayToAdmin(e.getMessage());
            log.warning(query);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            sayToAdmin(e.getMessage());
            log.warning(query);
            e.printStackTrace();
        }
        return result;
    }

    public static boolean deleteDirectory(File directory) {
        if(directory.exists()){
            File[] files = directory.listFiles();
            if(null!=files){
                for(int i=0; i<files.length; i++) {
                    if(files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return(directory.delete());
    }

}
