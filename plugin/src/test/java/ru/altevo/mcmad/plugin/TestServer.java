package ru.altevo.mcmad.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The stand-in server in a folder, with the plug-in loaded from its classes as the server loads a
 * jar and the main thread ticking; and a client of the plug-in's protocol.
 */
class TestServer {
	
	final Server server;
	final MCMAD mcmad;
	final String password;
	/**
	 * Tests read this to wait until a given number of ticks have passed since start.
	 */
	final long started = System.currentTimeMillis();
	private final Thread main;
	
	/** Writes MCMAD's config.yml (port 0), loads the given plug-ins and MCMAD, enables them. */
	TestServer(File folder, String password, File... plugins) throws Exception {
		this.password = password;
		File data = new File(folder, "plugins/MCMAD");
		data.mkdirs();
		// Port 0 lets the system pick a free port. The password is written as is, so it must be
		// valid as a YAML scalar.
		Files.write(new File(data, "config.yml").toPath(), ("port: 0\npassword: " + password + "\n").getBytes());
		server = new Server(folder);
		for (File plugin : plugins) server.getPluginManager().loadPlugin(plugin);
		// MCMAD is loaded last, after the given plug-ins.
		mcmad = (MCMAD) server.getPluginManager().loadPlugin(classesOf(MCMAD.class));
		server.getPluginManager().enablePlugins();
		main = new Thread(server::run);
		main.start();
		// Returns only once the main thread has ticked, so tests start with it running.
		awaitTick();
	}
	
	static File classesOf(Class<?> c) throws Exception {
		// This is the folder or jar the class came from. For build output it is the classes
		// folder, which is loaded in place of a jar.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
	}
	
	/** Waits until the main thread has run the tasks scheduled so far. */
	void awaitTick() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		server.getScheduler().runTask(mcmad, done::countDown);
		// The 10 s bound turns a stuck main thread into a failure instead of a hang.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
	
	/** Holds the main thread, from its next tick, until the latch is counted down. */
	CountDownLatch holdMainThread() {
		CountDownLatch release = new CountDownLatch(1);
		server.getScheduler().runTask(mcmad, () -> {
			try {
				// This blocks the main thread, so no tick and no other task runs until release.
				release.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared by throwing.
				Thread.currentThread().interrupt();
			}
		});
		return release;
	}
	
	void console(String line) {
		server.dispatchCommand(server.getConsoleSender(), line);
	}
	
	/** Stops as {@code stop} does; true when the main thread has ended. */
	boolean stop() throws InterruptedException {
		server.shutdown();
		// Returns false if the main thread has not ended within 10 s.
		main.join(10000);
		return !main.isAlive();
	}
	
	byte[] request(String type, String body) {
		// The body goes in raw and must be JSON text. The password is not escaped, so it must hold
		// no quote or backslash.
		return ("{\"protocol\":1,\"type\":\"" + type + "\",\"password\":\"" + password + "\",\"body\":" + body + "}").getBytes();
	}
	
	/** Sends the first byte (0 plain, else encrypted), the length and the payload. */
	Socket open(int mode, byte[] payload) throws IOException {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), mcmad.ss.getLocalPort());
		// The 10 s timeout makes a missing reply throw SocketTimeoutException instead of hanging.
		s.setSoTimeout(10000);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// Frame layout is 1 byte of mode, a 4-byte big-endian length, then the payload. A 10-byte
		// payload gets the length 00 00 00 0A.
		out.writeByte(mode);
		out.writeInt(payload.length);
		out.write(payload);
		return s;
	}
	
	/** The entry of that name in a list of the protocol, or null. */
	static JsonObject entry(JsonArray list, String name) {
		for (JsonElement e : list)
			if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
		return null;
	}
	
	static byte[] frame(DataInputStream in) throws IOException {
		// A negative length throws NegativeArraySizeException before anything more is read.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}
	
	static JsonObject reply(Socket s) throws IOException {
		// The socket is closed after one reply: each connection carries one request.
		try (Socket closing = s) {
			return JsonParser.parseString(new String(frame(new DataInputStream(s.getInputStream())))).getAsJsonObject();
		}
	}
	
	JsonObject ask(String type, String body) throws IOException {
		return reply(open(0, request(type, body)));
	}
	
	/** The body of an "ok" reply. */
	JsonObject ok(String type, String body) throws IOException {
		JsonObject r = ask(type, body);
		assertEquals("ok", r.get("status").getAsString(), r.toString());
		return r.getAsJsonObject("body");
	}
	
	/** The error code of an "error" reply. */
	int error(String type, String body) throws IOException {
		JsonObject r = ask(type, body);
		assertEquals("error", r.get("status").getAsString(), r.toString());
		return r.get("error_code").getAsInt();
	}
}
