/*
 * Serves one remote-admin connection. It reads a single length-prefixed request, plain or
 * RSA-encrypted according to a leading byte, and parses it as JSON. It then checks the protocol
 * version and password, runs the action named by the type field, and answers with a
 * length-prefixed JSON object holding a status, an optional error code and a body. Actions that
 * change the world are handed to the server scheduler as task objects. File transfers and the
 * console action keep using the same socket for raw data after the request. The fields status and
 * json carry per-request state from parsing through the switch to the shared reply.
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
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.DatatypeConverter;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.craftbukkit.v1_5_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.altevo.mcmad.plugin.pluginintegration.PluginIntegration;

/**
 * ConnectionAcceptor creates one instance per accepted socket and runs it on its own thread. The
 * scheduled tasks receive this handler so they can reach the plugin through acceptor.
 */
class ClientHandler implements Runnable {
    final ConnectionAcceptor acceptor;
    private final Socket socket;
    /**
     * This is the outcome of the current request. The final reply turns it into the string "ok" or
     * "error".
     */
    EnumStatus status;
    /**
     * This is the parsed request. It stays null when decryption or JSON parsing fails, and that
     * sends control to the error branch near the end.
     */
    JsonObject json;
    ClientHandler(ConnectionAcceptor acceptor, Socket socket) {
        this.acceptor = acceptor;
        this.socket = socket;
    }


    /**
     * The whole request and reply run here on the handler thread. Every exit, including the early
     * returns, passes through the finally block that closes the socket.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void run() {
        try {
            // Both fields are reset so that the reply starts as OK with no parsed request.
            json = null;
            status = EnumStatus.OK;
            DataInputStream input = new DataInputStream(socket.getInputStream());
            // The buffer stays empty when the plain-text length is zero, and the empty string then
            // goes to the JSON parser.
            String buffer = "";

            boolean decryptFailed = false;

            try {
                // The first byte selects the framing. A 0 means a plain-text body follows. Any
                // other value means the body was encrypted with the plugin's public key and is
                // decrypted here with the private key.
                if (input.readByte() == 0) {
                    // plain text protocol
                    int length = MCMAD.readRequestLength(input);
                    if (length > 0) {
                        byte[] content = new byte[length];
                        input.readFully(content, 0, length);
                        // The body is decoded with the platform default charset, and the reply at
                        // the end is encoded the same way.
                        buffer = new String(content);
                    }
                } else {
                    try {
                        // "RSA" uses the provider's default mode and padding. Since doFinal is
                        // called once, the whole request must fit into one RSA block; a longer one
                        // fails with IllegalBlockSizeException and counts as a decrypt failure.
                        Cipher c = Cipher.getInstance("RSA");
                        c.init(Cipher.DECRYPT_MODE, acceptor.plugin.privateKey);
                        int length = MCMAD.readRequestLength(input);
                        byte[] content = new byte[length];
                        // Unlike the plain branch, the array is allocated first, so a zero length
                        // passes an empty array to doFinal.
                        if (length > 0)
                            input.readFully(content, 0, length);
                        buffer = new String(c.doFinal(content));
                    } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
                        // This skips JSON parsing below and makes the reply carry the decrypt
                        // error code.
                        decryptFailed = true;
                        acceptor.plugin.log.log(Level.WARNING, "Decryption error! Someone tried to connect! Please remove der files in MCMAD directory! This is a serious security error!", e);
                    }
                }
            } catch (EOFException e) {
                // A client that disconnects before sending a complete request gets no reply at
                // all.
                socket.close();
                return;
            }

            // Both the JSON reply and raw file or console data go through this stream.
            // DataOutputStream does not buffer, so writes reach the socket without a flush.
            DataOutputStream out = new DataOutputStream(new DataOutputStream(socket.getOutputStream()));
            // toOut is the reply envelope and body is its payload. Each case fills one or both,
            // and the shared code at the end sends them.
            JsonObject toOut = new JsonObject();
            JsonObject body = new JsonObject();
            try {
                if (!decryptFailed)
                    json = new JsonParser().parse(buffer).getAsJsonObject();
            } catch (JsonSyntaxException e) {
                // json stays null, so the else branch further down sets status to ERROR while this
                // error code is kept.
                toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_JSON_SYNTAX);
            }
            if (!decryptFailed && json != null) {
                // соединение с правильным протоколом
                if (!json.has("protocol") || json.get("protocol").getAsInt() != 2) {
                    status = EnumStatus.ERROR;
                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PROTOCOL);
                } else {
                    // A key request is answered before any password check. The reply is the Base64
                    // text of the encoded public key, preceded by its byte length as an int, with
                    // no JSON envelope.
                    if (json.get("type").getAsString().equals("key")) {
                        byte[] data = DatatypeConverter.printBase64Binary(acceptor.plugin.publicKey.getEncoded()).getBytes();
                        out.writeInt(data.length);
                        out.write(data);
                        out.close();
                        return;
                    }
                    String type = json.get("type").getAsString();
                    // A ping request never enters this branch, so it always receives the
                    // auth-failed reply. A missing type or password field throws
                    // NullPointerException; it is caught at the end and the client receives no
                    // reply.
                    if (!type.equals("ping") && json.get("password").getAsString().equals(acceptor.plugin.password)) {
                        boolean permission = true;
                        // The password still authenticates, but permission turns false for the
                        // literal "changeme" in any case or for fewer than 8 characters. For
                        // example, "abc1234" (7 characters) allows ret or players but not shutdown
                        // or file actions.
                        if (acceptor.plugin.password.equalsIgnoreCase("changeme") || acceptor.plugin.password.length() < 8) {
                            permission = false;
                        }
                        // The body object is read for every type, including ret and auth. A
                        // request without it ends in the NullPointerException path with no reply.
                        JsonObject rbody = json.get("body").getAsJsonObject();
                  // Most cases either fill body and break to the shared reply, or write their own
                  // reply and return. Console and reload instead close the stream themselves
                  // before breaking.
                  switch (type) { // В этой таблице хранятся все типы входящих JSON-объектов, и действия с ними
                            default:
                                toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_UNKNOWN_ACTION);
                                status = EnumStatus.ERROR;
                                break;

                            // "console", "Подключение к консоли"
                            case "console": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                // out is registered in the plugin's toLog collection for the
                                // length of the console session. It is removed again before the
                                // stream is closed.
                                acceptor.plugin.toLog.add(out);
                                // A timeout of 0 turns off the ten-second read timeout set by the
                                // acceptor, so the loop can wait indefinitely for the next
                                // command.
                                socket.setSoTimeout(0);
                                acceptor.plugin.log.info("Console client " + socket.getInetAddress().getHostAddress() + " connected.");
                                try {
                                    // Each command arrives as an int byte length followed by that
                                    // many bytes. The loop normally ends when the client
                                    // disconnects and readInt hits end of stream.
                                    while (!socket.isClosed()) {
                                        int length = input.readInt();
                                        byte[] data = new byte[length];
                                        input.readFully(data, 0, length);
                                        // The command is dispatched on the main server thread
                                        // through runTask, not on this socket thread. data is a
                                        // new array on every iteration, so each task keeps its own
                                        // command text.
                                        acceptor.plugin.getServer().getScheduler().runTask(acceptor.plugin, new Runnable() {
                                            @Override
                                            public void run() {
                                                acceptor.plugin.getServer().dispatchCommand(acceptor.plugin.getServer().getConsoleSender(), new String(data));
                                            }
                                        });
                                    }
                                } catch (EOFException ignored) {

                                }
                                // Once removed, the stream is closed. The shared reply code after
                                // the switch then writes to a closed socket, and the resulting
                                // SocketException is swallowed at the end.
                                acceptor.plugin.toLog.remove(out);
                                out.close();
                                break;
                            }

                            // "ret", "Получение информации о сервере"
                            case "ret": {
                                // This assembles a server summary from Bukkit, the plugin's
                                // counters and the status table.
                                body.addProperty("servername", Bukkit.getServerName());
                                body.addProperty("online", Bukkit.getOnlinePlayers().length);
                                body.addProperty("online_max", Bukkit.getMaxPlayers());
                                body.addProperty("online_max_ever", acceptor.plugin.online_max_ever);
                                body.addProperty("profile", acceptor.plugin.cpu_profile_available);
                                JsonArray plugins = new JsonArray();

                                for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                                    JsonObject desc = new JsonObject();
                                    desc.addProperty("name", plugin.getName());
                                    desc.addProperty("available", plugin.isEnabled());
                                    plugins.add(desc);
                                }

                                JsonArray player_graph = new JsonArray();
                                // An SQLException from the query or the row reads aborts the
                                // request and is printed at the end, so the client gets no reply.
                                ResultSet s1 = acceptor.plugin.query("SELECT * FROM status");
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
                                // The connection is closed only after all rows are copied, because
                                // closing it also closes s1.
                                s1.getStatement().getConnection().close();
                                body.add("player_graph", player_graph);
                                body.add("plugins", plugins);
                                body.addProperty("offline_players", Bukkit.getOfflinePlayers().length);
                                body.addProperty("online_max_ever", acceptor.plugin.online_max_ever);
                                body.addProperty("ops", Bukkit.getOperators().size());
                                body.addProperty("tps", Lag.getTPS());
                                body.addProperty("banned_players", Bukkit.getBannedPlayers().size());
                                body.addProperty("cpu_cores", acceptor.plugin.opBean.getAvailableProcessors());
                                // Converts bytes to mebibytes; for example, 2147483648 / 1024 /
                                // 1024 = 2048.
                                body.addProperty("memory_max", Runtime.getRuntime().maxMemory() / 1024 / 1024);
                                break;
                            }

                            // "reload", "Перезагрузка сервера"
                            case "reload": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                // The reply is built and sent inside this case because the reload
                                // starts right afterwards. status is still OK here, so the client
                                // reads "ok".
                                toOut.addProperty("status",
                                        status == EnumStatus.OK ? "ok"
                                                : "error");
                                toOut.add("body", body);
                                try {
                                    byte[] toTransfer = toOut.toString().getBytes();
                                    out.writeInt(toTransfer.length);
                                    out.write(toTransfer);
                                    // The socket is closed, and clearing acceptor.running makes
                                    // the accept loop stop the next time it tests its condition.
                                    socket.close();
                                    acceptor.running = false;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Bukkit.reload runs on a new thread. The shared reply after the
                                // break then meets the closed socket, and that exception is
                                // ignored.
                                new Thread(new ReloadTask(this)).start();
                                break;
                            }

                            // "shutdown", "Остановка сервера"
                            case "shutdown": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                // Shutdown is requested directly from this handler thread, and the
                                // accept loop is told to stop. The shared reply is then attempted
                                // as usual.
                                Bukkit.getServer().shutdown();
                                acceptor.running = false;
                                break;
                            }

                            // "kick", "Кикнуть игрока"
                            case "kick": {
                                // The player is looked up before the permission check, so a
                                // missing name field throws even for a client without permission.
                                Player player = acceptor.plugin.getPlayer(rbody.get("name").getAsString());
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                if (player == null) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                // The kick runs later on the main thread. There is no break, so
                                // control continues into the player case and the reply carries
                                // that player's details.
                                Bukkit.getServer().getScheduler().runTask(acceptor.plugin, new KickTask(this, player, rbody));
                                // falls through: the reply also carries the player's info
                            }

                            // "player", "Информация об игроке"
                            case "player": {
                                // The cast to the version-specific CraftPlayer exposes the
                                // handle's ping. The name is read from rbody again, which also
                                // serves the fall-through from kick.
                                CraftPlayer player = (CraftPlayer) acceptor.plugin.getPlayer(rbody.get("name").getAsString());
                                if (player != null) {
                                    body.addProperty("ping", player.getHandle().ping);
                                    body.addProperty("address", player.getAddress().getAddress().getHostAddress() + ":" + player.getAddress().getPort());
                                    body.addProperty("op", player.isOp());
                                    body.addProperty("health", Math.round(player.getHealth()));
                                    body.addProperty("maxhealth", Math.round(player.getMaxHealth()));
                                    body.addProperty("level", player.getLevel());
                                    // The playtime comes from the PLAY_ONE_TICK statistic, so it
                                    // is counted in server ticks.
                                    body.addProperty("playtime", player.getStatistic(Statistic.PLAY_ONE_TICK));
                                    if (acceptor.plugin.ESSENTIALS.isAvailable()) {
                                        User user = acceptor.plugin.ESSENTIALS.getPluginApi().getUser(player);
                                        body.addProperty("mute", user.getMuted());
                                        // mutetimeout is the remaining time in ms. For example, a
                                        // stored timeout of now plus 60000 gives about 60000.
                                        if (user.getMuted())
                                            body.addProperty("mutetimeout", user.getMuteTimeout() - System.currentTimeMillis());
                                        // afk is written only when true, so clients must treat a
                                        // missing key as not away.
                                        if (user.isAfk())
                                            body.addProperty("afk", true);
                                    }
                                } else {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                }
                                break;
                            }

                            // "players", "Информация об всех игроках"
                            case "players": {
                                JsonArray a = new JsonArray();
                                // Only online players are listed. The Essentials fields follow the
                                // same rules as in the player case.
                                for (Player p : Bukkit.getOnlinePlayers()) {
                                    JsonObject o = new JsonObject();
                                    o.addProperty("name", p.getName());
                                    if (acceptor.plugin.ESSENTIALS.isAvailable()) {
                                        User user = acceptor.plugin.ESSENTIALS.getPluginApi().getUser(p);
                                        o.addProperty("mute", user.getMuted());
                                        if (user.getMuted())
                                            o.addProperty("mutetimeout", user.getMuteTimeout() - System.currentTimeMillis());
                                        if (user.isAfk())
                                            o.addProperty("afk", true);
                                    }
                                    a.add(o);
                                }
                                body.add("players", a);
                                break;
                            }

                            case "ban": {
                                // Name and reason are read before the permission check, so both
                                // fields must be present in every case.
                                String name = rbody.get("name").getAsString();
                                String reason = rbody.get("reason").getAsString();

                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                // Only a player who is currently online can be banned through this
                                // action. BanTask then applies the ban on the main thread.
                                if (acceptor.plugin.getPlayer(name) == null) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                Bukkit.getServer().getScheduler().runTask(acceptor.plugin, new BanTask(this, name, reason, rbody));
                                break;
                            }

                            case "baninfo": {
                                String name = rbody.get("name").getAsString();
                                // Pass 0 searches the name ban list and pass 1 the IP list. The
                                // name must equal an entry's target exactly.
                                for (int i = 0; i < 2; ++i) {
                                    BanList bl = Bukkit.getBanList(i == 0 ? BanList.Type.NAME : BanList.Type.IP);
                                    for (BanEntry entry : bl.getBanEntries()) {
                                        if (!entry.getTarget().equals(name))
                                            continue;
                                        body.addProperty("source", entry.getSource());
                                        if (entry.getCreated() != null)
                                            body.addProperty("timestamp", entry.getCreated().getTime());
                                        // With Essentials, the reason and expiry come from its
                                        // user record instead of the ban entry. A timeout of 0 or
                                        // less is reported as having no expiry.
                                        if (acceptor.plugin.ESSENTIALS.isAvailable()) {
                                            User u = acceptor.plugin.ESSENTIALS.getPluginApi().getOfflineUser(name);
                                            if (u.getBanTimeout() > 0)
                                                body.addProperty("timestamp_timeout", u.getBanTimeout());
                                            body.addProperty("reason", u.getBanReason());
                                        } else {
                                            if (entry.getExpiration() != null)
                                                body.addProperty("timestamp_timeout", entry.getExpiration().getTime());
                                            body.addProperty("reason", entry.getReason());
                                        }
                                        // This break leaves only the inner loop, so a match in the
                                        // IP list, searched second, overwrites fields set from the
                                        // name list. With no match the body stays empty and the
                                        // status is ok.
                                        break;
                                    }
                                }
                                break;
                            }

                            case "fileexplorer": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                // Paths are resolved against the parent of this plugin's data
                                // folder. The plugin field names a folder there and path is
                                // relative to it.
                                File target_folder = new File(acceptor.plugin.getDataFolder().getParent(), rbody.get("plugin").getAsString());
                                if (!target_folder.exists()) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                File target_path = new File(target_folder, rbody.get("path").getAsString());
                                // A listing is returned only for an existing directory that
                                // isInPluginsFolder accepts. Anything else reports not found.
                                if (!acceptor.plugin.isInPluginsFolder(target_path) || !target_path.exists() || !target_path.isDirectory()) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                JsonArray a = new JsonArray();
                                // Each entry gives the name, the modification time in epoch ms,
                                // the size in bytes and the directory flag.
                                for (File f :target_path.listFiles()) {
                                    JsonObject o = new JsonObject();
                                    o.addProperty("filename", f.getName());
                                    o.addProperty("timestamp", f.lastModified());
                                    o.addProperty("size", f.length());
                                    o.addProperty("isDirectory", f.isDirectory());
                                    a.add(o);
                                }
                                body.add("files", a);
                                break;
                            }

                            case "uploadfile": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                String spath = rbody.get("filename").getAsString();
                                // The target is resolved like the file explorer paths and may not
                                // be an existing directory.
                                File f = new File(acceptor.plugin.getDataFolder().getParent(), spath);
                                if (!acceptor.plugin.isInPluginsFolder(f) || f.isDirectory()) {
                                    status = EnumStatus.ERROR;
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_MCMAD_SERVER_WARNING);
                                    break;
                                }
                                // A type of "folder" creates the path with its parents and returns
                                // an ok reply without reading any file data.
                                if (rbody.has("type") && rbody.get("type").getAsString().equals("folder")) {
                                    f.mkdirs();
                                    break;
                                }
                                byte[] buf = new byte[1024];
                                try (FileOutputStream fos = new FileOutputStream(f, false)) {
                                    int count;
                                    // The raw file follows the request on the same stream, without
                                    // the RSA step: first an 8-byte length, then that many bytes
                                    // in chunks of at most 1024. For example, size 2500 reads
                                    // 1024, 1024 and 452, then a zero-length read returns 0 and
                                    // ends the loop. End of stream (-1) also ends it.
                                    for (long size = input.readLong(); (count = input.read(buf, 0, (int) Math.min(buf.length, size))) > 0; size -= count) {
                                        fos.write(buf, 0, count);
                                    }
                                }
                                break;
                            }

                            case "downloadfile": {
                                String spath = rbody.get("filename").getAsString();
                                // This local int shadows the status field, because downloadfile
                                // answers with a numeric code instead of a JSON reply.
                                int status = 200;
                                File f = new File(acceptor.plugin.getDataFolder().getParent(), spath);
                                if (!permission)
                                    status = MCMAD.ERROR_PERMISSION_FAILED;
                                else if (!acceptor.plugin.isInPluginsFolder(f) || f.isDirectory())
                                    status = MCMAD.ERROR_MCMAD_SERVER_WARNING;
                                else if (!f.exists())
                                    status = MCMAD.ERROR_OBJECT_NOT_FOUND;

                                // The int code comes first, with 200 meaning success. For any
                                // other code nothing more is sent, and the finally block closes
                                // the socket.
                                out.writeInt(status);
                                if (status != 200)
                                    return;
                                // Next come an 8-byte file length and the raw bytes. Each read
                                // asks for at most min(8192, file length) bytes, and the loop ends
                                // when read returns -1 at end of file.
                                out.writeLong(f.length());
                                try (FileInputStream fis = new FileInputStream(f)) {
                                    byte[] buf = new byte[8192];
                                    int count;
                                    while ((count = fis.read(buf, 0, (int) Math.min(buf.length, f.length()))) > 0) {
                                        out.write(buf, 0, count);
                                    }
                                }
                                out.close();
                                return;
                            }

                            case "rename": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                String spath = rbody.get("filename").getAsString();
                                String spathTo = rbody.get("filenameTo").getAsString();
                                File f = new File(acceptor.plugin.getDataFolder().getParent(), spath);
                                File fTo = new File(acceptor.plugin.getDataFolder().getParent(), spathTo);
                                // Both names are refused with a server warning if either contains
                                // the separator-enclosed ".." sequences checked here, or fails
                                // isInPluginsFolder.
                                if (spath.contains("/../") || spath.contains("\\..\\") || spathTo.contains("/../") || spathTo.contains("\\..\\") || !acceptor.plugin.isInPluginsFolder(f) || !acceptor.plugin.isInPluginsFolder(fTo)) {
                                    status = EnumStatus.ERROR;
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_MCMAD_SERVER_WARNING);
                                    break;
                                }
                                // Only the source must exist. The destination is not checked
                                // before renameTo.
                                if (!f.exists()) {
                                    status = EnumStatus.ERROR;
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    break;
                                }

                                f.renameTo(fTo);
                                break;
                            }
                            case "delete": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                String spath = rbody.get("filename").getAsString();
                                File f = new File(acceptor.plugin.getDataFolder().getParent(), spath);
                                // The same path checks as in rename apply here to the single
                                // filename.
                                if (spath.contains("/../") || spath.contains("\\..\\") || !acceptor.plugin.isInPluginsFolder(f)) {
                                    status = EnumStatus.ERROR;
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_MCMAD_SERVER_WARNING);
                                    break;
                                }
                                if (!f.exists()) {
                                    status = EnumStatus.ERROR;
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    break;
                                }

                                // Directories are removed through MCMAD.deleteDirectory and plain
                                // files through File.delete.
                                if (f.isDirectory())
                                    MCMAD.deleteDirectory(f);
                                else
                                    f.delete();
                                break;
                            }

                            // "plugin_de", "Деактивация/активация плагина"
                            case "plugin_de": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                try {
                                    // For an unknown plugin name getPlugin returns null and
                                    // p.getName() throws. The catch below reports that, or a
                                    // missing toState field, as not found.
                                    Plugin p = Bukkit.getPluginManager().getPlugin(rbody.get("plugin").getAsString());
                                    // The plugin refuses to change its own state. This break
                                    // inside the try leaves the switch.
                                    if (p.getName().equalsIgnoreCase(acceptor.plugin.getName())) {
                                        toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_MCMAD_SERVER_WARNING);
                                        status = EnumStatus.ERROR;
                                        break;
                                    }
                                    // PluginStateTask applies the requested enabled or disabled
                                    // state on the main thread.
                                    Bukkit.getServer().getScheduler().runTask(acceptor.plugin, new PluginStateTask(p, rbody.get("toState").getAsBoolean()));
                                } catch (Exception e) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                }

                                break;
                            }

                            // "auth", "Провека авторизации"
                            case "auth": {
                                // Returns the Bukkit and plugin versions and, for each plugin
                                // integration, its plugin name under "plugin" and its availability
                                // under "a". No permission is needed.
                                body.addProperty("bukkit", Bukkit.getBukkitVersion());
                                body.addProperty("mcmad", acceptor.plugin.getDescription().getVersion());
                                JsonArray integr = new JsonArray();
                                for (PluginIntegration<?> i : acceptor.plugin.plgint) {
                                    JsonObject o = new JsonObject();
                                    o.addProperty("plugin", i.getPlugin());
                                    o.addProperty("a", i.isAvailable());
                                    integr.add(o);
                                }
                                body.add("plgint", integr);
                                break;
                            }

                            // "deop", "Лишение прав оператора"
                            case "deop": {
                                // The player is looked up before the permission check.
                                // setOp(false) is called on this handler thread, not scheduled.
                                OfflinePlayer p = Bukkit.getOfflinePlayer(rbody.get("name").getAsString());
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                if (p == null) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                p.setOp(false);
                                break;
                            }

                            // "hardware", "Компоненты сервера"
                            case "hardware": {
                                body.addProperty("java.vendor", System.getProperty("java.vendor"));
                                body.addProperty("java.version", System.getProperty("java.version"));
                                body.addProperty("os.name", System.getProperty("os.name"));
                                body.addProperty("os.version", System.getProperty("os.version"));
                                body.addProperty("user.country", System.getProperty("user.country"));
                                body.addProperty("bukkit.version", Bukkit.getBukkitVersion());
                                body.addProperty("minecraft.version", Bukkit.getVersion());
                                break;
                            }

                            // "mute", "Замут игрока"
                            case "mute": {
                                String name = rbody.get("name").getAsString();

                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                // Muting needs Essentials and an online player. MuteTask applies
                                // the change on the main thread.
                                if (!acceptor.plugin.ESSENTIALS.isAvailable()) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PLGINT_NOT_AVAILABLE);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                if (acceptor.plugin.getPlayer(name) == null) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                Bukkit.getServer().getScheduler().runTask(acceptor.plugin, new MuteTask(this, name, rbody));
                                break;
                            }

                            // "unban", "Разбан"
                            case "unban": {
                                if (!permission) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_PERMISSION_FAILED);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                String name = rbody.get("name").getAsString();
                                OfflinePlayer p = null;
                                // The offline player is looked up by name, and only its Bukkit ban
                                // flag is cleared.
                                if ((p = acceptor.plugin.getServer().getOfflinePlayer(name)) == null) {
                                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_OBJECT_NOT_FOUND);
                                    status = EnumStatus.ERROR;
                                    break;
                                }
                                p.setBanned(false);
                                break;
                            }

                            // "plugindesc", "Информация о плагине"
                            case "plugindesc": {
                                // An unknown pname gives a null plugin and a NullPointerException
                                // on the next line, so the client gets no reply.
                                Plugin plugin = Bukkit.getPluginManager().getPlugin(rbody.get("pname").getAsString());
                                body.addProperty("package", plugin.getClass().getPackage().getName());
                                body.addProperty("version", plugin.getDescription().getVersion());
                                body.addProperty("website", plugin.getDescription().getWebsite());
                                body.addProperty("description", plugin.getDescription().getDescription());
                                body.addProperty("authors", plugin.getDescription().getAuthors().size());
                                JsonArray authors = new JsonArray();
                                for (String a : plugin.getDescription().getAuthors()) {
                                    JsonObject k = new JsonObject();
                                    k.addProperty("name", a);
                                    authors.add(k);
                                }
                                body.add("authors_desc", authors);
                                JsonArray commands = new JsonArray();
                                // getCommands may return null. In that case commands_desc stays
                                // empty and commands is 0. From each command's map only String
                                // values are copied, and values of other types such as lists are
                                // skipped.
                                Map<String, Map<String, Object>> cmds = plugin.getDescription().getCommands();
                                if (cmds != null) {
                                    for (String key : cmds.keySet()) {
                                        Map<String, Object> desc = cmds.get(key);
                                        JsonObject k = new JsonObject();
                                        k.addProperty("name", key);
                                        JsonObject desc_items = new JsonObject();
                                        for (Map.Entry<String, Object> e : desc.entrySet()) {
                                            if (e.getValue() instanceof String)
                                                desc_items.addProperty(e.getKey(), (String) e.getValue());
                                        }
                                        k.add("desc", desc_items);
                                        commands.add(k);
                                    }
                                }
                                body.add("commands_desc", commands);
                                body.addProperty("commands", cmds != null ? cmds.size() : 0);
                                body.addProperty("permissions", plugin.getDescription().getPermissions().size());
                                break;
                            }

                            // "ops", "Операторы"
                            case "ops": {
                                JsonArray list = new JsonArray();
                                for (OfflinePlayer p : Bukkit.getOperators()) {
                                    JsonObject o = new JsonObject();
                                    o.addProperty("name", p.getName());
                                    list.add(o);
                                }
                                body.add("list", list);
                                break;
                            }

                            // "banned", "Список заблокированных"
                            case "banned": {
                                // Each entry gets a type code: 0 for a permanent or just-expired
                                // name ban, 2 for a running temporary ban with the time left in
                                // ms, and 1 for every IP ban.
                                BanList bl = Bukkit.getBanList(BanList.Type.NAME);
                                JsonArray blist = new JsonArray();
                                for (BanEntry be : bl.getBanEntries()) {
                                    JsonObject entry = new JsonObject();
                                    entry.addProperty("name", be.getTarget());

                                    // Essentials data decides when it is available and marks the
                                    // user as banned. Otherwise the Bukkit entry's expiration
                                    // decides.
                                    if (acceptor.plugin.ESSENTIALS.isAvailable() && acceptor.plugin.ESSENTIALS.getPluginApi().getOfflineUser(be.getTarget()).isBanned()) {
                                        User u = acceptor.plugin.ESSENTIALS.getPluginApi().getOfflineUser(be.getTarget());
                                        if (u.getBanTimeout() > 0) {
                                            // Listing lifts an expired Essentials ban as a side
                                            // effect: the timeout is reset and both ban flags are
                                            // cleared. For example, a timeout of now minus 5000
                                            // gives type 0, while now plus 30000 gives type 2 with
                                            // time 30000.
                                            if (u.getBanTimeout() - System.currentTimeMillis() < 0) {
                                                entry.addProperty("type", 0);
                                                u.setBanTimeout(0);
                                                Bukkit.getServer().getOfflinePlayer(be.getTarget()).setBanned(false);
                                                u.setBanned(false);
                                            } else {
                                                entry.addProperty("type", 2);
                                                entry.addProperty("time", u.getBanTimeout() - System.currentTimeMillis());
                                            }
                                        } else {
                                            entry.addProperty("type", 0);
                                        }
                                    } else {
                                        if (be.getExpiration() != null) {
                                            // The same rule applies to Bukkit expiry dates. An
                                            // expired entry is unbanned but still listed as type
                                            // 0.
                                            if (be.getExpiration().getTime() - System.currentTimeMillis() < 0) {
                                                entry.addProperty("type", 0);
                                                Bukkit.getServer().getOfflinePlayer(be.getTarget()).setBanned(false);
                                            } else {
                                                entry.addProperty("type", 2);
                                                entry.addProperty("time", be.getExpiration().getTime() - System.currentTimeMillis());
                                            }
                                        } else {
                                            entry.addProperty("type", 0);
                                        }
                                    }
                                    blist.add(entry);
                                }
                                bl = Bukkit.getBanList(BanList.Type.IP);
                                for (BanEntry be : bl.getBanEntries()) {
                                    JsonObject entry = new JsonObject();
                                    entry.addProperty("name", be.getTarget());
                                    entry.addProperty("type", 1);
                                    blist.add(entry);
                                }
                                body.add("list", blist);
                                break;
                            }
                        }

                    } else {
                        toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_AUTH_FAILED);
                        status = EnumStatus.ERROR;
                    }
                }
            } else {
                status = EnumStatus.ERROR;
                if (decryptFailed)
                    toOut.addProperty(MCMAD.ERROR_CODE, MCMAD.ERROR_DECRYPT);
            }
            // This is the shared reply for every case that reached a break. It holds the status
            // string, the body and any error code added earlier, sent as an int byte length
            // followed by the JSON text.
            toOut.addProperty("status",
                    status == EnumStatus.OK ? "ok"
                            : "error");
            toOut.add("body", body);

            byte[] toTransfer = toOut.toString().getBytes();
            out.writeInt(toTransfer.length);
            out.write(toTransfer);

            socket.close();
        } catch (SocketException | SocketTimeoutException ignored) {
        } catch (IOException | NullPointerException e) {
            // Other I/O failures, and NullPointerExceptions from missing request fields, are
            // printed here. Socket errors and read timeouts were caught quietly just before, since
            // their classes extend IOException.
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures, such as a getAs call on a JSON value of the wrong kind, are printed
            // too. The client then gets no reply.
            e.printStackTrace();
        } finally {
            try {
                // The socket is closed again even if a case already closed it; closing a closed
                // socket has no effect.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
