/*
 * Runs a Bukkit plugin that serves a TCP admin protocol and keeps a short history of server
 * statistics. onEnable loads or creates an RSA key pair, prepares a SQLite file, and starts two
 * timers: one adds a sample to running sums every minute, and the other writes the window's
 * averages to the status table every 30 minutes. It then starts an accept thread that gives each
 * connection its own thread. That thread reads one length-prefixed request, plain or
 * RSA-encrypted, checks its protocol, type and password, and dispatches to a query or action,
 * usually answering with one JSON reply. System.out is wrapped so console clients receive server
 * output, and onDisable stops the timers and the socket and saves the online record.
 */
package ru.altevo.mcmad.plugin;

import com.earth2me.essentials.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.DatatypeConverter;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import ru.altevo.mcmad.plugin.pluginintegration.EssentialsPluginIntegration;
import ru.altevo.mcmad.plugin.pluginintegration.PluginIntegration;

/**
 * The plugin object and also the listener for join and quit events, which update the window's
 * minimum, maximum and new-player count, and the all-time record, that the timer tasks flush and
 * reset.
 */
public class MCMAD extends JavaPlugin implements Listener {
	
	/**
	 * Chat prefix for messages to players and the log: dark green brackets around a green "MCMAD",
	 * then yellow for the text that follows.
	 */
	public static final String prefix = ChatColor.DARK_GREEN + "[" + ChatColor.GREEN + "MCMAD" + ChatColor.DARK_GREEN + "] " + ChatColor.YELLOW;
	
	/**
	 * SQLite JDBC URL set in onEnable. query and queryWR open a fresh connection to it on each
	 * call, so nothing keeps a connection between calls.
	 */
	private String DB_URL;
	
	/**
	 * Listening socket for admin clients. Closing it in onDisable makes the blocked accept throw,
	 * and the accept loop then ends on its isClosed check.
	 */
	ServerSocket ss;
	/**
	 * Server logger used for every message from this plugin.
	 */
	public Logger log = this.getServer().getLogger();
	/**
	 * Password read from the plugin config after the socket is bound. Every request other than
	 * "key" must carry exactly this string.
	 */
	String password;
	
	private static final boolean DEBUG = false;
	
	/**
	 * JSON key under which a numeric error code goes in a reply. The constants below are its
	 * values, and downloadfile also writes them as a raw int status.
	 */
	static final String ERROR_CODE = "error_code";
	static final int ERROR_UNKNOWN_ACTION = 0,
					 ERROR_AUTH_FAILED = 1,
					 ERROR_PERMISSION_FAILED = 2,
					 ERROR_OBJECT_NOT_FOUND = 3,
					 ERROR_MCMAD_SERVER_WARNING = 4,
					 ERROR_PROTOCOL = 5,
					 ERROR_DECRYPT = 6,
					 ERROR_JSON_SYNTAX = 7,
					 ERROR_PLGINT_NOT_AVAILABLE = 8;
	
	/**
	 * A request's "protocol" field must equal this value, otherwise the reply carries
	 * ERROR_PROTOCOL.
	 */
	private static final int PROTOCOL_VERSION = 1;
	
	/**
	 * Upper bound that readRequestLength enforces on the length prefix, so a request body buffer
	 * is never larger than 65536 bytes.
	 */
	private static final int MAX_REQUEST_LENGTH = 65536;
	
	/**
	 * Source of the system load average for the samples and of the core count for "ret".
	 */
	OperatingSystemMXBean opBean = ManagementFactory.getOperatingSystemMXBean();
	
	/**
	 * Set by each minute's sample: false when the JVM reported a load average of -1. Sent to
	 * clients as "profile".
	 */
	boolean cpu_profile_available = true;
	
	/////////////////////////// DATA
	
	private int online = 0,
				update_times = 0,
				online_max = 0,
				online_min = 0,
				new_players = 0;
	/**
	 * Highest online count ever seen. Loaded from the config table under key "max" in onEnable,
	 * raised on join, and saved back in onDisable.
	 */
	int online_max_ever = 0;
	/**
	 * Sum of the load averages sampled this window. It is divided by update_times when flushed.
	 */
	private double cpu_load = 0;
	/**
	 * Sum of the used-heap samples in MiB for this window.
	 */
	private int memory = 0;
	/**
	 * Sum of the TPS samples for this window.
	 */
	private int tps = 0;
	/**
	 * Timer whose thread runs both statistics tasks. It is cancelled in onDisable.
	 */
	private Timer t;

	/**
	 * Decrypts requests whose first byte is non-zero.
	 */
	PrivateKey privateKey;
	/**
	 * Sent as base64 X.509 text to clients that ask for type "key", so they can encrypt later
	 * requests.
	 */
	PublicKey publicKey;

	//// plgint BEGIN
	final EssentialsPluginIntegration ESSENTIALS = new EssentialsPluginIntegration();
	
	/**
	 * Integrations listed in the "auth" reply and given initAccess on the main thread at the end
	 * of onEnable.
	 */
	final PluginIntegration<?>[] plgint = { 
			ESSENTIALS
	};
	// plgint END
	
	public static MCMAD instance;

	/**
	 * Output streams of connected console clients. A copy-on-write list lets the System.out
	 * wrapper iterate while connection threads add and remove entries.
	 */
	List<DataOutputStream> toLog = new CopyOnWriteArrayList<>();

	/**
	 * Sets up keys, database, timers, listener, TPS task and socket in that order. A crypto
	 * failure returns before the database is touched, so nothing after it runs.
	 */
	@Override
	public void onEnable() {
		instance = this;
		// Each string printed to System.out is still printed normally, and is also sent to every
		// console client as an int byte count followed by the bytes in the platform charset.
		System.setOut(new PrintStream(System.out) {
			@Override
			public synchronized void print(String s) {
				super.print(s);
				byte[] b = s.getBytes();
				// The iterator walks a snapshot, so removing a stream inside the loop does not
				// disturb the iteration.
				for (Iterator<DataOutputStream> it = toLog.iterator(); it.hasNext();) {
					DataOutputStream stream = it.next();
					try {
						stream.writeInt(b.length);
						stream.write(b, 0, b.length);
					} catch (Exception e) {
						// A client whose write fails is dropped, so later prints stop trying it.
						toLog.remove(stream);
					}
				}
			}
		});
		// The data folder must exist before the key files and the database file are created in it.
		if (!this.getDataFolder().exists()) this.getDataFolder().mkdir();
		this.DB_URL = "jdbc:sqlite:" + this.getDataFolder().getPath() + "/data.db";
		File prK = new File(getDataFolder(), "private.der");
		File puK = new File(getDataFolder(), "public.der");
		// Stays true unless both key files are read and parsed. When true, a new pair is generated
		// and overwrites both files.
		boolean loadFailed = true;
		if (prK.exists() && puK.exists()) {
			log.info("Loading keys");
			try {
				FileInputStream fis = new FileInputStream(puK);
				// The whole file is read with a single read into a buffer sized by the file
				// length.
				byte [] encodedPublicKey = new byte[(int) puK.length()];
				fis.read(encodedPublicKey);
				fis.close();

				fis = new FileInputStream(prK);
				byte [] encodedPrivateKey = new byte[(int) prK.length()];
				fis.read(encodedPrivateKey);
				fis.close();

				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				// The files hold base64 text, so it is decoded to the X.509 (public) and PKCS#8
				// (private) DER encodings before the specs are built.
				X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(DatatypeConverter.parseBase64Binary(new String(encodedPublicKey)));
				PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(DatatypeConverter.parseBase64Binary(new String(encodedPrivateKey)));
				publicKey = keyFactory.generatePublic(publicKeySpec);
				privateKey = keyFactory.generatePrivate(privateKeySpec);
				log.info("Loaded");
				loadFailed = false;
			} catch (NoSuchAlgorithmException e) {
				// Without RSA support no server can run, so enabling stops here: no tables, timers
				// or socket.
				log.log(Level.WARNING, "Cannot start MCMADPlugin (crypto error), aborting", e);
				return;
			} catch (IOException | InvalidKeySpecException e) {
				// An unreadable file or a bad encoding is not fatal; the code falls through to
				// generating a fresh pair.
				log.log(Level.WARNING, "Cannot load keys, generating new", e);
			}
		}

		if (loadFailed) {
			try {
				log.info("Generating crypto keys...");
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(2048);        // Initialize the key pair generator
			                                     // for a 2048 bit key.
				KeyPair kp = kpg.generateKeyPair();
				privateKey = kp.getPrivate();
				publicKey = kp.getPublic();

				// Written in the same base64 form the loader expects, so the next start loads this
				// pair instead of making a new one.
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
				// Any failure while generating or saving aborts the rest of onEnable, as with a
				// missing algorithm.
				log.log(Level.WARNING, "Cannot start MCMADPlugin (crypto error), aborting", e);
				return;
			}
		}

		// One row per 30-minute window. timestamp holds epoch milliseconds and online, tps and
		// cpu_load hold window averages.
		queryWR("CREATE TABLE IF NOT EXISTS status(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp TIMESTAMP, online FLOAT, online_max INT, online_min INT, new_players INT, tps FLOAT, cpu_load FLOAT, memory INT)");
		// Small key/value store; getConfig and setConfig use it for the "max" record.
		queryWR("CREATE TABLE IF NOT EXISTS config(`key` VARCHAR(11) PRIMARY KEY NOT NULL, `value` VARCHAR(30))");
		// Drops history older than 259200000 ms (72 hours) at startup. The 30-minute task repeats
		// this after each insert.
		queryWR("DELETE FROM status WHERE `timestamp` < " + (System.currentTimeMillis() - 259200000));
		
		t = new Timer();
		// Sampling task: runs immediately and then every 60000 ms, adding one sample to each sum
		// and counting it in update_times.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				online += Bukkit.getOnlinePlayers().length;
				// The value is added to cpu_load as returned, even when it is -1.
				double load = opBean.getSystemLoadAverage();
				cpu_load += load;
				
				cpu_profile_available = (load != -1);

				// Used heap converted to whole MiB by integer division, e.g. total 800 MiB minus
				// free 500 MiB adds 300.
				memory += ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);
				update_times++;
				tps += Lag.getTPS();
			}
		}, 0, 1000 * 60);
		// Flush task: runs immediately and then every 1800000 ms (30 minutes), storing each sum
		// divided by update_times. For example, 30 samples of online adding up to 90 give an
		// average of 3.0.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				// The values are inserted as quoted strings, and the timestamp is the flush time
				// in epoch milliseconds.
				queryWR("INSERT INTO status(`timestamp`, `online`, `online_min`, `online_max`, `new_players`, `tps`, `cpu_load`, 'memory') VALUES ('" + System.currentTimeMillis() + "', '" + (float) online / (float) update_times + "', '" + online_min + "', '" + online_max + "', '" + new_players + "', '" + (float) tps / (float) update_times + "', '" + (float) cpu_load / (float) update_times + "', '" + Math.round((float) memory / (float) update_times) + "')");
				queryWR("DELETE FROM status WHERE `timestamp` < " + (System.currentTimeMillis() - 259200000));
				
				
				// Resetting the sums starts a new window. min and max restart from the current
				// count so the join and quit handlers track the extremes within it.
				online = 0;
				update_times = 0;
				online_min = Bukkit.getOnlinePlayers().length;
				online_max = Bukkit.getOnlinePlayers().length;
				tps = 0;
				cpu_load = 0;
				memory = 0;
				new_players = 0;
			}
		}, 0, 1000 * 60 * 30);
		// getConfig inserts "0" on first run, so the record starts at zero.
		online_max_ever = Integer.valueOf(getConfig("max", "0"));
		Bukkit.getPluginManager().registerEvents(this, this);
		
		// Runs Lag on the main thread every tick, starting after a delay of 100 ticks.
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Lag(), 100L, 1L);

		try {
			// Port from config key "port", default 5412. If binding fails, the catch below logs it
			// and the rest of onEnable still runs without a server.
			this.ss = new ServerSocket(this.getConfig().getInt("port", 5412));
			log.info("Started MCMAD server with port " + ss.getLocalPort());
			this.saveDefaultConfig();
			this.password = this.getConfig().getString("password");
			Thread server;
			(server = new Thread(new Runnable() {
				private boolean running = true;
				@Override
				public void run() {
					while (!Thread.interrupted() && running && !ss.isClosed()) {
						try {
							final Socket s = ss.accept();
							// A client that sends nothing for 10 seconds raises
							// SocketTimeoutException, which ends the connection without a reply.
							s.setSoTimeout(10000);
							new Thread(new Runnable() {
								private EnumStatus status = EnumStatus.OK;
								private JsonObject json = null;
								@Override
								public void run() {
									try {
										json = null;
										status = EnumStatus.OK;
										DataInputStream input = new DataInputStream(s.getInputStream());
										String buffer = "";
										boolean decryptFailed = false;
										try {
											// Framing: one byte (0 for plain text, anything else
											// for RSA), a big-endian int length checked by
											// readRequestLength, then that many body bytes.
											if (input.readByte() == 0) {
												int length = readRequestLength(input);
												if (length > 0) {
													byte[] content = new byte[length];
													input.readFully(content, 0, length);
													buffer = new String(content);
												}
											} else {
												try {
													// The whole body is decrypted with one doFinal, so
													// an encrypted request must fit in a single RSA
													// block, which is 256 bytes of ciphertext for a
													// 2048-bit key.
													Cipher c = Cipher.getInstance("RSA");
													c.init(Cipher.DECRYPT_MODE, privateKey);

													int length = readRequestLength(input);
													byte[] content = new byte[length];
													if (length > 0)
														input.readFully(content, 0, length);
													buffer = new String(c.doFinal(content));
												} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
													// The request is not dropped; the reply below
													// carries ERROR_DECRYPT with status "error".
													decryptFailed = true;
													log.log(Level.WARNING, "Decryption error! Someone tried to connect! Please remove der files in MCMAD directory! This is a serious security error!", e);
												}
											}
										} catch (EOFException e) {
											s.close();
											return;
										}

										DataOutputStream out = new DataOutputStream(new DataOutputStream(s.getOutputStream()));
										JsonObject toOut = new JsonObject();
										JsonObject body = new JsonObject();
										try {
											// Parsing is skipped after a decryption failure, so
											// json stays null and the error branch below runs.
											if (!decryptFailed)
												json = new JsonParser().parse(buffer).getAsJsonObject();
										} catch (JsonSyntaxException e) {
											// json stays null, so the next check marks the reply
											// as an error while keeping this code.
											toOut.addProperty(ERROR_CODE, ERROR_JSON_SYNTAX);
										}
										if (decryptFailed || json == null) {
											status = EnumStatus.ERROR;
											if (decryptFailed) {
												toOut.addProperty(ERROR_CODE, ERROR_DECRYPT);
											}
										} else if (json.has("protocol") && json.get("protocol").getAsInt() == PROTOCOL_VERSION) {
											// "key" needs no password. The reply is a length plus
											// the base64 public key rather than JSON, and the
											// early return skips the shared reply.
											if (json.get("type").getAsString().equals("key")) {
												byte[] data = DatatypeConverter.printBase64Binary(publicKey.getEncoded()).getBytes();
												out.writeInt(data.length);
												out.write(data);
												out.close();
												return;
											}
											String type = json.get("type").getAsString();
											// "ping" is always answered as an authentication
											// failure. Every other type needs a password that
											// matches exactly, case included.
											if (type.equals("ping") || !json.get("password").getAsString().equals(password)) {
												toOut.addProperty(ERROR_CODE, ERROR_AUTH_FAILED);
												status = EnumStatus.ERROR;
											} else {
												boolean permission = true;
												// With the password "changeme" in any case, or one
												// shorter than 8 characters, every action that
												// changes the server or its files answers
												// ERROR_PERMISSION_FAILED. Read-only types still
												// work.
												if (password.equalsIgnoreCase("changeme") ||password.length() < 8) permission = false;
												// Read before the switch, so every request that gets
												// this far must carry a "body" object, even an empty
												// one, including types that ignore it.
												final JsonObject rbody = json.get("body").getAsJsonObject();
												switch (type) {
													// Handshake reply: Bukkit and plugin versions plus
													// each integration's name and availability.
													case "auth":
														body.addProperty("bukkit", Bukkit.getBukkitVersion());
														body.addProperty("mcmad", MCMAD.this.getDescription().getVersion());

														JsonArray integr = new JsonArray();
														for (PluginIntegration<?> i : plgint) {
															JsonObject o = new JsonObject();
															o.addProperty("plugin", i.getPlugin());
															o.addProperty("a", i.isAvailable());
															integr.add(o);
														}
														body.add("plgint", integr);
														break;
													// Dashboard snapshot: server counts, plugin states,
													// the full status history and machine figures.
													case "ret":
														body.addProperty("servername", Bukkit.getServerName());
														body.addProperty("online", Bukkit.getOnlinePlayers().length);
														body.addProperty("online_max", Bukkit.getMaxPlayers());
														body.addProperty("online_max_ever", MCMAD.this.online_max_ever);
														body.addProperty("profile", MCMAD.this.cpu_profile_available);
														
														JsonArray plugins = new JsonArray();
														for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
															JsonObject desc = new JsonObject();
															desc.addProperty("name", plugin.getName());
															desc.addProperty("available", plugin.isEnabled());
															plugins.add(desc);
														}
														
														JsonArray player_graph = new JsonArray();
														// query leaves its connection open, and it is closed
														// after the rows are read.
														ResultSet s1 = query("SELECT * FROM status");
														while (s1.next()) {
															JsonObject item = new JsonObject();
															item.addProperty("timestamp", s1.getLong("timestamp"));
															item.addProperty("online", s1.getFloat("online"));
															item.addProperty("online_min", s1.getInt("online_min"));
															item.addProperty("online_max", s1.getInt("online_max"));
															item.addProperty("new_players", s1.getInt("new_players"));
															item.addProperty("tps", s1.getFloat("tps"));
															item.addProperty("cpu_load", s1.getFloat("cpu_load"));
															item.addProperty("memory", s1.getInt("memory"));
															player_graph.add(item);
														}
														s1.getStatement().getConnection().close();
														
														body.add("player_graph", player_graph);
														body.add("plugins", plugins);
														body.addProperty("offline_players", Bukkit.getOfflinePlayers().length);
														body.addProperty("online_max_ever", MCMAD.this.online_max_ever);
														body.addProperty("ops", Bukkit.getOperators().size());
														body.addProperty("tps", Lag.getTPS());
														body.addProperty("banned_players", Bukkit.getBannedPlayers().size());
														body.addProperty("cpu_cores", opBean.getAvailableProcessors());
														body.addProperty("memory_max", Runtime.getRuntime().maxMemory() / 1024 / 1024);
														
														break;
													// Shutdown also stops the accept loop. This
													// connection still sends its reply after the switch.
													case "shutdown":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															Bukkit.getServer().shutdown();
															running = false;
														}
														break;
													// The reply is written and the socket closed before
													// the reload starts, because the reload disables
													// this plugin. The shared write after the switch
													// then fails on the closed socket and ends in the
													// SocketException catch.
													case "reload":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															toOut.addProperty("status", status == EnumStatus.OK ? "ok" : "error");
															toOut.add("body", body);
															try {
																byte[] toTransfer = toOut.toString().getBytes();
																out.writeInt(toTransfer.length);
																out.write(toTransfer);
																s.close();
																running = false;
															} catch (IOException e) {
																e.printStackTrace();
															}
															new Thread(new Runnable() {

																@Override
																public void run() {
																	Bukkit.reload();
																}
															}).start();
														}
														break;
													// Describes the installed plugin named by "pname",
													// from its description file. For each command only
													// String-valued attributes are copied, so
													// list-valued ones are dropped.
													case "plugindesc":
														Plugin plugin = Bukkit.getPluginManager().getPlugin(rbody.get("pname").getAsString());
														body.addProperty("package", plugin.getClass().getPackage().getName());
														body.addProperty("version", plugin.getDescription().getVersion());
														body.addProperty("website", plugin.getDescription().getWebsite());
														body.addProperty("description", plugin.getDescription().getDescription());
														body.addProperty("authors", plugin.getDescription().getAuthors().size());
														JsonArray authors = new JsonArray();
														for (String a : plugin.getDescription().getAuthors()) {
															JsonObject k;
															(k = new JsonObject()).addProperty("name", a);
															authors.add(k);
														}
														body.add("authors_desc", authors);
														JsonArray commands = new JsonArray();
														Map<String, Map<String, Object>> cmds = plugin.getDescription().getCommands();
														if (cmds != null)
															for (String key : cmds.keySet()) {
																Map<String, Object> desc = cmds.get(key);
																JsonObject k;
																(k = new JsonObject()).addProperty("name", key);
																JsonObject desc_items = new JsonObject();
																for (Map.Entry<String, Object> e : desc.entrySet()) {
																	if (e.getValue() instanceof String)
																		desc_items.addProperty(e.getKey(), (String) e.getValue());
																}
																k.add("desc", desc_items);
																commands.add(k);
															}
														body.add("commands_desc", commands);
														body.addProperty("commands", cmds != null ? cmds.size() : 0);
														body.addProperty("permissions", plugin.getDescription().getPermissions().size());
														break;
													// Enables or disables the plugin named in "plugin",
													// with "toState" passed to PluginStateTask on the
													// main thread. Any exception, such as an unknown
													// name, is answered as ERROR_OBJECT_NOT_FOUND.
													case "plugin_de":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															try {
																JsonObject bdy = rbody;
																Plugin p = Bukkit.getPluginManager().getPlugin(bdy.get("plugin").getAsString());
																// This plugin refuses to switch itself, since that
																// would stop the server that is answering.
																if (p.getName().equalsIgnoreCase(getName())) {
																	toOut.addProperty(ERROR_CODE, ERROR_MCMAD_SERVER_WARNING);
																	status = EnumStatus.ERROR;
																	// This break leaves the switch, so the state task is
																	// not scheduled.
																	break;
																}
																Bukkit.getServer().getScheduler().runTask(MCMAD.this, new PluginStateTask(p, bdy.get("toState").getAsBoolean()));
															} catch (Exception e) {
																toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																status = EnumStatus.ERROR;
															}
														}
														break;
													// Lists a directory: "plugin" names an entry of the
													// plugins folder (the data folder's parent) and
													// "path" is resolved under it. The listing happens
													// only if the canonical result stays inside the
													// plugins folder.
													case "fileexplorer":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
															break;
														}
														JsonObject bdy = rbody;
														File f1 = new File(new File(getDataFolder().getParent()), bdy.get("plugin").getAsString());
														if (f1.exists()) {
															f1 = new File(f1, bdy.get("path").getAsString());
															if (isInPluginsFolder(f1) && f1.exists() && f1.isDirectory()) {
																JsonArray a = new JsonArray();
																for (File f : f1.listFiles()) {
																	JsonObject o;
																	(o = new JsonObject()).addProperty("filename", f.getName());
																	o.addProperty("timestamp", f.lastModified());
																	o.addProperty("size", f.length());
																	o.addProperty("isDirectory", f.isDirectory());
																	a.add(o);
																}
																body.add("files", a);
															} else {
																toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																status = EnumStatus.ERROR;
															}
														} else {
															toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
															status = EnumStatus.ERROR;
														}
														break;
													// Uses its own framing and no JSON: an int status
													// (200, or one of the error codes), then, only for
													// 200, a long length and the raw file bytes. The
													// return skips the shared reply.
													case "downloadfile":
														String spath1 = rbody.get("filename").getAsString();
														int status2 = 200;

														File f = new File(MCMAD.this.getDataFolder().getParent(), spath1);
														if (!permission)
															status2 = ERROR_PERMISSION_FAILED;
														else if (spath1.contains("/../") || spath1.contains("\\..\\") || !isInPluginsFolder(f) || f.isDirectory())
															status2 = ERROR_MCMAD_SERVER_WARNING;
														else
															if (!f.exists())
																status2 = ERROR_OBJECT_NOT_FOUND;
														out.writeInt(status2);
														if (status2 == 200) {
															out.writeLong(f.length());
															try (FileInputStream fis = new FileInputStream(f)) {
																int count;
																byte[] buf = new byte[8192];
																// Each read asks for at most 8192 bytes, or the file
																// length if smaller. The loop stops when read
																// returns -1 at end of file or 0 for an empty file.
																while ((count = fis.read(buf, 0, (int) Math.min(buf.length, f.length())))> 0)
																	out.write(buf, 0, count);
															}
															out.close();
														}
														return;

													// After the JSON request the client sends a long
													// byte count and then the file bytes on the same
													// stream. The target is overwritten, not appended.
													case "uploadfile":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															String spath = rbody.get("filename").getAsString();
															f = new File(MCMAD.this.getDataFolder().getParent(), spath);
															if (spath.contains("/../") || spath.contains("\\..\\") || !isInPluginsFolder(f) || f.isDirectory()) {
																status = EnumStatus.ERROR;
																toOut.addProperty(ERROR_CODE, ERROR_MCMAD_SERVER_WARNING);
																break;
															} else {
																// A request with type "folder" only creates the
																// directory and its parents; no size or data is
																// read.
																if (rbody.has("type") && rbody.get("type").getAsString().equals("folder")) {
																	f.mkdirs();
																	break;
																}
																long size = input.readLong();

																int count;
																byte[] buf = new byte[1024];
																try (FileOutputStream fos = new FileOutputStream(f, false)) {
																	// Each read is limited to the bytes still owed, so
																	// for a size of 2500 the reads take 1024, 1024 and
																	// 452. Then the length asked becomes 0, read returns
																	// 0 and the loop ends.
																	while ((count = input.read(buf, 0, (int) Math.min(buf.length, size)))> 0) {
																		fos.write(buf, 0, count);
																		size -= count;
																	}
																}
															}
														}
														break;
													// Deletes a file, or a directory with its contents
													// through deleteDirectory, after the same path
													// checks as the other file actions.
													case "delete":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															String spath = rbody.get("filename").getAsString();
															f = new File(MCMAD.this.getDataFolder().getParent(), spath);
															if (spath.contains("/../") || spath.contains("\\..\\") || !isInPluginsFolder(f)) {
																status = EnumStatus.ERROR;
																toOut.addProperty(ERROR_CODE, ERROR_MCMAD_SERVER_WARNING);
															} else {
																if (!f.exists()) {
																	status = EnumStatus.ERROR;
																	toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																	break;
																} else {
																	if (f.isDirectory())
																		MCMAD.deleteDirectory(f);
																	else
																		f.delete();
																}
															}
														}
														break;
													// Renames within the plugins folder. Both the source
													// and the target must pass the path checks.
													case "rename":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															String spath = rbody.get("filename").getAsString();
															String spathTo = rbody.get("filenameTo").getAsString();
															f = new File(MCMAD.this.getDataFolder().getParent(), spath);
															File fTo = new File(MCMAD.this.getDataFolder().getParent(), spathTo);
															if (spath.contains("/../") || spath.contains("\\..\\") || spathTo.contains("/../") || spathTo.contains("\\..\\") || !isInPluginsFolder(f) || !isInPluginsFolder(fTo)) {
																status = EnumStatus.ERROR;
																toOut.addProperty(ERROR_CODE, ERROR_MCMAD_SERVER_WARNING);
															} else {
																if (!f.exists()) {
																	status = EnumStatus.ERROR;
																	toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																	break;
																} else {
																	f.renameTo(fTo);
																}
															}
														}
														break;
													// Lists online players. When the integration is
													// available it adds the mute state, the remaining
													// mute time in ms and an AFK flag.
													case "players":
														JsonArray a = new JsonArray();
														for (Player p : Bukkit.getOnlinePlayers()) {
															JsonObject o;
															(o = new JsonObject()).addProperty("name", p.getName());
															if (ESSENTIALS.isAvailable()) {
																User user = ESSENTIALS.getPluginApi().getUser(p);
																o.addProperty("mute", user.getMuted());
																if (user.getMuted()) o.addProperty("mutetimeout", user.getMuteTimeout() - System.currentTimeMillis());
																if (user.isAfk()) o.addProperty("afk", true);
															}
															a.add(o);
														}
														body.add("players", a);
														break;
													// Only players online now are found. The mute is
													// applied on the main thread, and "timeout" is in
													// milliseconds added to the current time.
													case "mute":
														final String name = rbody.get("name").getAsString();
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															if (!ESSENTIALS.isAvailable()) { toOut.addProperty(ERROR_CODE, ERROR_PLGINT_NOT_AVAILABLE); status = EnumStatus.ERROR; break; }
															if (getPlayer(name) == null) {
																toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																status = EnumStatus.ERROR;
																break;
															} else {
																Bukkit.getServer().getScheduler().runTask(MCMAD.this, new Runnable() {

																	@Override
																	public void run() {
																		User target = ESSENTIALS.getPluginApi().getUser(name);
																		target.setMuted(rbody.get("mute").getAsBoolean());
																		if (rbody.has("timeout")) target.setMuteTimeout(System.currentTimeMillis() + rbody.get("timeout").getAsLong());
																	}
																});

															}
														}
														break;

													// The target must be online now. On the main thread
													// it sets the integration's reason and timeout,
													// marks the player banned, kicks them and adds a
													// name-list entry with source "MCMAD".
													case "ban":
														final String name1 = rbody.get("name").getAsString();
														final String reason1 = rbody.get("reason").getAsString();
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															if (getPlayer(name1) == null) {
																toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																status = EnumStatus.ERROR;
																break;
															} else {
																Bukkit.getServer().getScheduler().runTask(MCMAD.this, new Runnable() {

																	@Override
																	public void run() {
																		if (ESSENTIALS.isAvailable()) {
																			final User u = ESSENTIALS.getPluginApi().getUser(name1);
																			u.setBanReason(reason1);
																			if (rbody.has("timeout"))
																				u.setBanTimeout(System.currentTimeMillis() + rbody.get("timeout").getAsLong() * 1000);
																			else u.setBanTimeout(-1);
																		}
																		Bukkit.getServer().getOfflinePlayer(name1).setBanned(true);
																		if (Bukkit.getServer().getPlayer(name1) != null)
																			Bukkit.getServer().getPlayer(name1).kickPlayer(reason1);
																		// A null expiry makes the entry permanent when no
																		// timeout was given.
																		Bukkit.getServer().getBanList(BanList.Type.NAME).addBan(name1, reason1, rbody.has("timeout") ? new Date(System.currentTimeMillis() + rbody.get("timeout").getAsLong() * 1000) : null, "MCMAD");
																	}
																});

															}
														}
														break;
													case "kick":
														// The lookup runs before the permission check, but
														// the kick is only scheduled when both checks pass.
														final Player player1 = getPlayer(rbody.get("name").getAsString());
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
															break;
														} else {
															if (player1 == null) {
																toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																status = EnumStatus.ERROR;
																break;
															} else {
																Bukkit.getServer().getScheduler().runTask(MCMAD.this, new Runnable() {

																	@Override
																	public void run() {
																		player1.kickPlayer(rbody.get("reason").getAsString());
																	}
																});

															}
														}
														// a scheduled kick also answers with the player's details
													case "player":
														// The cast to CraftPlayer gives access to the
														// handle's ping. playtime is the PLAY_ONE_TICK
														// statistic, counted in ticks.
														CraftPlayer player = (CraftPlayer) getPlayer(rbody.get("name").getAsString());
														if (player != null) {
															body.addProperty("ping", player.getHandle().ping);
															body.addProperty("address", player.getAddress().getAddress().getHostAddress() + ":" + player.getAddress().getPort());
															body.addProperty("op", player.isOp());
															body.addProperty("health", Math.round(player.getHealth()));
															body.addProperty("maxhealth", Math.round(player.getMaxHealth()));
															body.addProperty("level", player.getLevel());
															body.addProperty("playtime", player.getStatistic(Statistic.PLAY_ONE_TICK));
															if (ESSENTIALS.isAvailable()) {
																User user = ESSENTIALS.getPluginApi().getUser(player);
																body.addProperty("mute", user.getMuted());
																if (user.getMuted()) body.addProperty("mutetimeout", user.getMuteTimeout() - System.currentTimeMillis());
																if (user.isAfk()) body.addProperty("afk", true);
															}
														} else {
															toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
															status = EnumStatus.ERROR;
														}
														break;
													// Reports JVM and OS system properties plus the
													// Bukkit and server version strings.
													case "hardware":
														body.addProperty("java.vendor", System.getProperty("java.vendor"));
														body.addProperty("java.version", System.getProperty("java.version"));
														body.addProperty("os.name", System.getProperty("os.name"));
														body.addProperty("os.version", System.getProperty("os.version"));
														body.addProperty("user.country", System.getProperty("user.country"));
														body.addProperty("bukkit.version", Bukkit.getBukkitVersion());
														body.addProperty("minecraft.version", Bukkit.getVersion());

														break;
													case "ops":
														JsonArray list = new JsonArray();
														for (OfflinePlayer p : Bukkit.getOperators()) {
															JsonObject o;
															(o = new JsonObject()).addProperty("name", p.getName());
															list.add(o);
														}
														body.add("list", list);
														break;
													// Removes operator status from the named player,
													// looked up as an offline player, so they need not
													// be online.
													case "deop":
														OfflinePlayer p = Bukkit.getOfflinePlayer(rbody.get("name").getAsString());
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															if (p == null) {
																toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																status = EnumStatus.ERROR;
																break;
															} else {
																p.setOp(false);
															}
														}
														break;
													// Lists bans with a type for each: 0 for no expiry
													// or already expired, 1 for IP bans, 2 for running
													// temporary bans with "time" holding the ms left.
													// Expired temporary bans are lifted during this
													// listing.
													case "banned":
														BanList bl = Bukkit.getBanList(BanList.Type.NAME);
														JsonArray blist = new JsonArray();
														for (BanEntry be : bl.getBanEntries()) {
															JsonObject entry = new JsonObject();
															entry.addProperty("name", be.getTarget());
															if (ESSENTIALS.isAvailable() && ESSENTIALS.getPluginApi().getOfflineUser(be.getTarget()).isBanned()) {
																final User u = ESSENTIALS.getPluginApi().getOfflineUser(be.getTarget());
																// The integration's timeout is used when it reports
																// the player banned. A timeout 1000 ms in the past
																// gives a negative difference, so the ban is cleared
																// in both places.
																if (u.getBanTimeout() > 0) {
																	if (u.getBanTimeout() - System.currentTimeMillis() < 0) {
																		entry.addProperty("type", 0);
																		u.setBanTimeout(0);
																		Bukkit.getServer().getOfflinePlayer(be.getTarget()).setBanned(false);
																		u.setBanned(false);
																	} else {
																		entry.addProperty("type", 2);
																		entry.addProperty("time", u.getBanTimeout() - System.currentTimeMillis());
																	}
																} else entry.addProperty("type", 0);
															} else if (be.getExpiration() != null)
																if (be.getExpiration().getTime() - System.currentTimeMillis() < 0) {
																	entry.addProperty("type", 0);
																	Bukkit.getServer().getOfflinePlayer(be.getTarget()).setBanned(false);
																} else {
																	entry.addProperty("type", 2);
																	entry.addProperty("time", be.getExpiration().getTime() - System.currentTimeMillis());
																}
															else
																entry.addProperty("type", 0);
															blist.add(entry);
														}

														// IP bans are all listed as type 1, with no expiry
														// check.
														bl = Bukkit.getBanList(BanList.Type.IP);

														for (BanEntry be : bl.getBanEntries()) {
															JsonObject entry = new JsonObject();
															entry.addProperty("name", be.getTarget());
															entry.addProperty("type", 1);
															blist.add(entry);
														}
														body.add("list", blist);

														break;
													// Lifts the ban on the named player through their
													// OfflinePlayer.
													case "unban":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															final String unbanName = rbody.get("name").getAsString();
															OfflinePlayer p1 = null;
															if ((p1 = getServer().getOfflinePlayer(unbanName)) != null) {
																p1.setBanned(false);
															} else {
																toOut.addProperty(ERROR_CODE, ERROR_OBJECT_NOT_FOUND);
																status = EnumStatus.ERROR;
																break;
															}
														}
														break;
													// Searches the name list first and then the IP list
													// for an exact match on "name". The inner break
													// stops only the current list, so a match in the IP
													// list overwrites the fields set from the name list.
													case "baninfo":
														final String name2 = rbody.get("name").getAsString();
														for (int i = 0; i < 2; i++) {
															bl = Bukkit.getBanList(i == 0 ? BanList.Type.NAME : BanList.Type.IP);
															for (BanEntry entry : bl.getBanEntries()) {
																if (entry.getTarget().equals(name2)) {
																	body.addProperty("source", entry.getSource());
																	if (entry.getCreated() != null) body.addProperty("timestamp", entry.getCreated().getTime());
																	if (ESSENTIALS.isAvailable()) {
																		User u = ESSENTIALS.getPluginApi().getOfflineUser(name2);
																		if (u.getBanTimeout() > 0) body.addProperty("timestamp_timeout", u.getBanTimeout());
																		body.addProperty("reason", u.getBanReason());
																	} else {
																		if (entry.getExpiration() != null)
																			body.addProperty("timestamp_timeout", entry.getExpiration().getTime());
																		body.addProperty("reason", entry.getReason());
																	}
																	break;
																}
															}
														}
														break;
													// Turns the connection into a live console. The read
													// timeout is removed, the stream joins toLog so
													// output flows back, and each incoming frame (int
													// length plus bytes) runs as a console command on
													// the main thread.
													case "console":
														if (!permission) {
															toOut.addProperty(ERROR_CODE, ERROR_PERMISSION_FAILED);
															status = EnumStatus.ERROR;
														} else {
															toLog.add(out);
															s.setSoTimeout(0);
															log.info("Console client " + s.getInetAddress().getHostAddress() + " connected.");

															try {
																while (!s.isClosed()) {
																	int length = input.readInt();
																	byte[] data = new byte[length];
																	input.readFully(data, 0, length);

																	Bukkit.getServer().getScheduler().runTask(MCMAD.this, new Runnable() {

																		@Override
																		public void run() {
																			MCMAD.this.getServer().dispatchCommand(MCMAD.this.getServer().getConsoleSender(), new String(data));
																		}
																	});
																}
															} catch (EOFException e) {
																/* the console client closed the connection */
															}
															// Unregistering before closing stops the System.out
															// wrapper from writing to this stream. The shared
															// reply after the switch then fails on the closed
															// socket.
															toLog.remove(out);
															out.close();
														}
														break;
													// Any type not listed above gets
													// ERROR_UNKNOWN_ACTION.
													default:
														toOut.addProperty(ERROR_CODE, ERROR_UNKNOWN_ACTION);
														status = EnumStatus.ERROR;
														break;
												}
											}
										} else {
											status = EnumStatus.ERROR;
											toOut.addProperty(ERROR_CODE, ERROR_PROTOCOL);
										}
										
										// Shared reply: optional error_code, "status" ok or error,
										// and "body", sent as an int length plus JSON in plain
										// text even when the request was encrypted.
										toOut.addProperty("status", status == EnumStatus.OK ? "ok" : "error");
										toOut.add("body", body);
										
										byte[] toTransfer = toOut.toString().getBytes();
										out.writeInt(toTransfer.length);
										out.write(toTransfer);
										s.close();
									} catch (SocketException e) {
										/* the connection is gone; nothing to report */
									} catch (SocketTimeoutException e) {

									} catch (IOException | NullPointerException e) {
										e.printStackTrace();
									} catch (SQLException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										try {
											// Closes the socket on every path, including the early
											// returns for "key" and downloadfile.
											s.close();
										} catch (IOException e) {
										}
									}
								}
								
							}).start();
							
						} catch (Exception e) {
							// After onDisable closes the socket, accept throws here, and the loop
							// condition then sees the closed socket and exits.
							e.printStackTrace();
						}
						
					}
				}
			})).setName("MCMAD Server");
			// The thread's name identifies it in thread dumps.
			server.start();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Integrations are initialised on the main thread in a task that runs on a later tick, not
		// during onEnable.
		this.getServer().getScheduler().runTask(this, new Runnable() {
			@Override
			public void run() {
				for (PluginIntegration<?> pi : plgint) {
					pi.initAccess();
				}
			}
		});
	}
	
	/** Reads the length that comes before a request, failing on one below 0 or over MAX_REQUEST_LENGTH. */
	static int readRequestLength(DataInputStream input) throws IOException {
		int length = input.readInt();
		if (length < 0 || length > MAX_REQUEST_LENGTH) throw new IOException("Bad request length " + length);
		return length;
	}
	
	/**
	 * Canonical paths resolve ".." and links before the check. A path counts as inside when it
	 * equals the plugins folder or starts with it plus a separator, so a sibling such as
	 * "plugins2" does not match "plugins".
	 */
	boolean isInPluginsFolder(File f) throws IOException {
		String basePath = new File(getDataFolder().getParent()).getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	/**
	 * Exact, case-sensitive match among players online now. Returns null for anyone offline.
	 */
	protected Player getPlayer(final String name) {
		for (Player p : this.getServer().getOnlinePlayers()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}
	/**
	 * Returns the stored value for the key. If the key is missing, it inserts def and returns it,
	 * and on an SQL error it also returns def.
	 */
	private String getConfig(String key, String def) {
		ResultSet set = query("SELECT * FROM config WHERE `key` = '" + key + "'");
		try {
			if (set.next()) {
				String s = set.getString("value");
				set.getStatement().getConnection().close();
				return s;
			} else {
				set.getStatement().getConnection().close();
				queryWR("INSERT INTO config(`key`, `value`) VALUES ('" + key + "', '" + def + "')");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return def;
	}
	/**
	 * Updates the row for the key when one exists, otherwise inserts it. query's connection is
	 * closed before queryWR opens another.
	 */
	private void setConfig(String key, String value) {
		ResultSet set = query("SELECT * FROM config WHERE `key` = '" + key + "'");
		try {
			if (set.next()) {
				set.getStatement().getConnection().close();
				queryWR("UPDATE config SET `value` = '" + value + "' WHERE `key` = '" + key + "'");
			} else {
				set.getStatement().getConnection().close();
				queryWR("INSERT INTO config(`key`, `value`) VALUES ('" + key + "', '" + value + "')");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Raises the window maximum and the all-time record to the current count. Players with no
	 * previous play count toward new_players.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		if (Bukkit.getOnlinePlayers().length > this.online_max) this.online_max = Bukkit.getOnlinePlayers().length;
		if (Bukkit.getOnlinePlayers().length > this.online_max_ever) {
			log.finest(prefix + "New online record!");
			this.online_max_ever = Bukkit.getOnlinePlayers().length;
		}
		if (!((CraftPlayer) e.getPlayer()).hasPlayedBefore()) new_players++;
	}
	
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e) {
		// Lowers the window minimum when the count seen during the quit event is below it.
		if (Bukkit.getOnlinePlayers().length < this.online_min) this.online_min = Bukkit.getOnlinePlayers().length;
	}
	
	/**
	 * Stops sampling, then closes the socket to end the accept loop, then saves the record under
	 * "max". Clearing toLog stops output to console clients, though their threads keep running
	 * until the client hangs up.
	 */
	@Override
	public void onDisable() {
		try {
			this.t.cancel();
			this.ss.close();
			this.setConfig("max", String.valueOf(this.online_max_ever));
			log.fine("Closed MCMAD server");
			this.toLog.clear();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends an error in red to every online operator. The database helpers use it when a statement
	 * fails.
	 */
	private void sayToAdmin(String msg) {
		for (Player player : this.getServer().getOnlinePlayers()) {
			if (player.isOp()) {
				player.sendMessage(prefix + ChatColor.DARK_RED + "Plugin error:");
				player.sendMessage(ChatColor.RED + " > " + msg);
			}
		}
	}
	
	/**
	 * Returns the ResultSet with its connection still open, and the caller must close it through
	 * getStatement().getConnection(). Returns null when the statement or driver fails.
	 */
	final ResultSet query(String query) {
		Connection c1;
		
		ResultSet result = null;
		try {
			// Loads the SQLite driver class so DriverManager can resolve the jdbc:sqlite URL.
			Class.forName("org.sqlite.JDBC");
			c1 = DriverManager.getConnection(this.DB_URL);
			result = c1.createStatement().executeQuery(query);
		} catch (SQLException e) {
			this.sayToAdmin(e.getMessage());
			log.warning(query);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			this.sayToAdmin(e.getMessage());
			log.warning(query);
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Runs one write statement on a new connection and closes it. Returns the number of rows
	 * changed, or 0 after an error.
	 */
	private int queryWR(String query) {
		Connection c1;
		
		int result = 0;
		try {
			Class.forName("org.sqlite.JDBC");
			c1 = DriverManager.getConnection(this.DB_URL);
			Statement st;
			result = (st = c1.createStatement()).executeUpdate(query);
			c1.close();
		} catch (SQLException e) {
			this.sayToAdmin(e.getMessage());
			log.warning(query);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			this.sayToAdmin(e.getMessage());
			log.warning(query);
			e.printStackTrace();
		}
		
		return result;
	}
	/**
	 * Depth-first delete: empties each subdirectory before deleting it, then deletes the given
	 * directory. Returns true only if that directory itself was removed, so a path that does not
	 * exist gives false.
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}
}
