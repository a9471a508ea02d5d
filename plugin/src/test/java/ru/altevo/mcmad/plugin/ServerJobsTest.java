/*
 * Starts one server, shared by all tests, with Essentials and a Sample plug-in whose plugin.yml is
 * written to a folder first. It then checks enabling, the key job and encrypted requests, refused
 * requests, the ret statistics and TPS, the hardware and plugin description jobs, and turning
 * another plug-in off and on. The test that disables Essentials enables it again before it ends.
 */
package ru.altevo.mcmad.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.earth2me.essentials.Essentials;
import com.sun.management.UnixOperatingSystemMXBean;
import com.google.gson.JsonObject;

/** Server jobs on one server with Essentials and a sample plug-in. */
class ServerJobsTest {
	
	@TempDir
	static File folder;
	static TestServer s;
	
	/**
	 * The main class named in the plugin.yml written below; it needs no code of its own.
	 */
	public static class Sample extends JavaPlugin {
	}
	
	@BeforeAll
	static void start() throws Exception {
		File sample = new File(folder, "sample");
		sample.mkdirs();
		// The version, the authors and the hello command written here are what
		// hardwareAndPlugindesc expects back.
		Files.write(new File(sample, "plugin.yml").toPath(), ("name: Sample\nmain: " + Sample.class.getName() + "\nversion: '2.1'\n"
				+ "authors: [Ann, Bob]\ncommands:\n  hello:\n    description: Says hello\n").getBytes());
		s = new TestServer(folder, "s3cret-pass", TestServer.classesOf(Essentials.class), sample);
	}
	
	@AfterAll
	static void stop() throws Exception {
		s.stop();
	}
	
	@Test
	void enableMakesKeysAndDatabaseAndAnswersAuth() throws Exception {
		for (String name : new String[] { "private.der", "public.der", "data.db" })
			assertTrue(new File(folder, "plugins/MCMAD/" + name).isFile(), name);
		// config.yml says port 0: any free port, not the default
		assertNotEquals(5412, s.mcmad.ss.getLocalPort());
		JsonObject body = s.ok("auth", "{}");
		assertEquals("1.0", body.get("mcmad").getAsString());
		assertEquals("{\"plugin\":\"Essentials\",\"a\":true}", body.getAsJsonArray("plgint").get(0).toString());
	}
	
	@Test
	void keyEncryptsARequest() throws Exception {
		Socket socket = s.open(0, s.request("key", "{}"));
		// The key frame is Base64 text of an X.509-encoded RSA public key; the cipher named just
		// RSA uses the provider's default padding and encrypts the whole request as one block,
		// which is sent with first byte 1.
		byte[] key = TestServer.frame(new DataInputStream(socket.getInputStream()));
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		assertEquals("ok", TestServer.reply(s.open(1, cipher.doFinal(s.request("auth", "{}")))).get("status").getAsString());
		// 256 zero bytes do not decrypt to a request and give code 6.
		assertEquals(6, TestServer.reply(s.open(1, new byte[256])).get("error_code").getAsInt());
	}
	
	@Test
	void badRequestsAreRefused() throws Exception {
		// Cut-off JSON gives 7, protocol 2 gives 5, an unknown type 0 and ping 1.
		assertEquals(7, TestServer.reply(s.open(0, "{\"protocol\":".getBytes())).get("error_code").getAsInt());
		assertEquals(5, TestServer.reply(s.open(0, "{\"protocol\":2,\"type\":\"auth\"}".getBytes())).get("error_code").getAsInt());
		assertEquals(0, s.error("nosuchtype", "{}"));
		assertEquals(1, s.error("ping", "{}"));
		// a wrong password on one connection leaves a request that arrives meanwhile on another ok
		Socket first = new Socket(InetAddress.getLoopbackAddress(), s.mcmad.ss.getLocalPort());
		first.setSoTimeout(10000);
		DataOutputStream out = new DataOutputStream(first.getOutputStream());
		// Only the first byte is sent, then 200 ms pass with this request unfinished, while a
		// wrong password on a second connection gets code 1; the rest is sent afterwards and must
		// still succeed.
		out.writeByte(0);
		Thread.sleep(200);
		assertEquals(1, TestServer.reply(s.open(0, "{\"protocol\":1,\"type\":\"auth\",\"password\":\"wrong\",\"body\":{}}".getBytes())).get("error_code").getAsInt());
		byte[] auth = s.request("auth", "{}");
		out.writeInt(auth.length);
		out.write(auth);
		assertEquals("ok", TestServer.reply(first).get("status").getAsString());
	}
	
	@Test
	void retGivesOverviewStatusRowsAndMeasuredTps() throws Exception {
		// Lag starts 100 ticks after enable
		Thread.sleep(Math.max(0, s.started + 6500 - System.currentTimeMillis()));
		JsonObject body = s.ok("ret", "{}");
		assertEquals("Stand-in Server", body.get("servername").getAsString());
		assertTrue(body.getAsJsonArray("plugins").toString().contains("{\"name\":\"MCMAD\",\"available\":true}"), body.toString());
		assertTrue(body.getAsJsonArray("player_graph").size() >= 1, body.toString());
		double tps = body.get("tps").getAsDouble();
		// The server ticks 20 times a second, so the measured rate should lie near 20; the range
		// 15 to 21 allows for timing jitter.
		assertTrue(tps > 15 && tps <= 21, body.toString());
		// each request closes its database connection
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++) s.ok("ret", "{}");
		// Twenty requests that each kept one descriptor open would add 20; fewer than 10 more
		// allows for other files opened meanwhile.
		assertTrue(os.getOpenFileDescriptorCount() < open + 10);
	}
	
	@Test
	void hardwareAndPlugindesc() throws Exception {
		assertEquals(System.getProperty("java.version"), s.ok("hardware", "{}").get("java.version").getAsString());
		JsonObject body = s.ok("plugindesc", "{\"pname\":\"Sample\"}");
		assertEquals("2.1", body.get("version").getAsString());
		assertEquals("[{\"name\":\"Ann\"},{\"name\":\"Bob\"}]", body.getAsJsonArray("authors_desc").toString());
		assertEquals("[{\"name\":\"hello\",\"desc\":{\"description\":\"Says hello\"}}]", body.getAsJsonArray("commands_desc").toString());
	}
	
	@Test
	void pluginDeTurnsAnotherPluginOffAndOn() throws Exception {
		// Holding the main thread lets the reply arrive before any tick runs, so Essentials still
		// being enabled shows the job only queues the change.
		CountDownLatch release = s.holdMainThread();
		s.ok("plugin_de", "{\"plugin\":\"Essentials\",\"toState\":false}");
		// the main thread turns it off
		assertTrue(Bukkit.getPluginManager().isPluginEnabled("Essentials"));
		release.countDown();
		s.awaitTick();
		assertTrue(s.ok("ret", "{}").getAsJsonArray("plugins").toString().contains("{\"name\":\"Essentials\",\"available\":false}"));
		s.ok("plugin_de", "{\"plugin\":\"Essentials\",\"toState\":true}");
		s.awaitTick();
		assertTrue(Bukkit.getPluginManager().isPluginEnabled("Essentials"));
		// Turning MCMAD itself off gives code 4, and an unknown plug-in gives 3; MCMAD stays
		// enabled.
		assertEquals(4, s.error("plugin_de", "{\"plugin\":\"MCMAD\",\"toState\":false}"));
		assertEquals(3, s.error("plugin_de", "{\"plugin\":\"Nothing\",\"toState\":false}"));
		assertTrue(s.mcmad.isEnabled());
	}
}
