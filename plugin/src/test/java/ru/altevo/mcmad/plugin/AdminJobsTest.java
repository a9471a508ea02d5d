/*
 * Drives one server, shared by all tests and started once with Essentials loaded beside MCMAD,
 * through TestServer's protocol client, checking reply bodies, error codes and the server's own
 * state. The tests run in no set order, so each uses its own player names. Effects on the game are
 * checked after awaitTick, once the main thread has run.
 */
package ru.altevo.mcmad.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.earth2me.essentials.Essentials;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Player, ban, mute, operator, file and console jobs on one server with Essentials. */
class AdminJobsTest {
	
	@TempDir
	static File folder;
	static TestServer s;
	
	@BeforeAll
	static void start() throws Exception {
		s = new TestServer(folder, "s3cret-pass", TestServer.classesOf(Essentials.class));
	}
	
	@AfterAll
	static void stop() throws Exception {
		s.stop();
	}
	
	@Test
	void playersAndPlayer() throws Exception {
		s.console("join Ann");
		// awaitTick returns once the tasks queued before it have run; a second call also covers
		// tasks that the first tick itself queued.
		s.awaitTick();
		s.awaitTick();
		assertTrue(s.ok("players", "{}").toString().contains("{\"name\":\"Ann\",\"mute\":false}"));
		JsonObject body = s.ok("player", "{\"name\":\"Ann\"}");
		assertTrue(body.get("address").getAsString().startsWith(s.server.getPlayer("Ann").getAddress().getAddress().getHostAddress() + ":"));
		assertEquals(20, body.get("health").getAsInt());
		assertTrue(body.get("playtime").getAsInt() > 0);
		assertFalse(body.get("mute").getAsBoolean());
		// A name with no online player gives code 3.
		assertEquals(3, s.error("player", "{\"name\":\"Nobody\"}"));
	}
	
	@Test
	void kickTakesThePlayerOffAndAnswersWithTheirInfo() throws Exception {
		s.console("join Kim");
		assertTrue(s.ok("kick", "{\"name\":\"Kim\",\"reason\":\"bye\"}").has("address"));
		// The check waits a tick for the kick to take effect; the name then has no online player,
		// so a second kick fails with code 3.
		s.awaitTick();
		assertNull(s.server.getPlayer("Kim"));
		assertEquals(3, s.error("kick", "{\"name\":\"Kim\",\"reason\":\"again\"}"));
	}
	
	@Test
	void banBannedBaninfoUnban() throws Exception {
		s.console("join Ben");
		s.console("join Tim");
		s.console("join Eve");
		// Without a timeout the ban is listed as type 0, and with timeout 3600 as type 2; a
		// timeout of 0 ends at once, so Eve is listed as type 0 and is no longer banned.
		s.ok("ban", "{\"name\":\"Ben\",\"reason\":\"grief\"}");
		s.ok("ban", "{\"name\":\"Tim\",\"reason\":\"spam\",\"timeout\":3600}");
		s.ok("ban", "{\"name\":\"Eve\",\"reason\":\"old\",\"timeout\":0}");
		s.awaitTick();
		assertNull(s.server.getPlayer("Ben"));
		Thread.sleep(10); // Eve's ban ends the millisecond it is made: let that pass
		JsonArray list = s.ok("banned", "{}").getAsJsonArray("list");
		assertEquals(0, TestServer.entry(list, "Ben").get("type").getAsInt());
		assertEquals(2, TestServer.entry(list, "Tim").get("type").getAsInt());
		assertEquals(0, TestServer.entry(list, "Eve").get("type").getAsInt());
		assertFalse(Bukkit.getOfflinePlayer("Eve").isBanned());
		JsonObject info = s.ok("baninfo", "{\"name\":\"Tim\"}");
		assertEquals("spam", info.get("reason").getAsString());
		assertTrue(info.get("timestamp_timeout").getAsLong() > System.currentTimeMillis());
		s.ok("unban", "{\"name\":\"Ben\"}");
		assertNull(TestServer.entry(s.ok("banned", "{}").getAsJsonArray("list"), "Ben"));
	}
	
	@Test
	void muteShowsInPlayer() throws Exception {
		s.console("join Mia");
		// A 60000 timeout shows in player as a mutetimeout above 50000, which leaves room for the
		// time the request and the tick take.
		s.ok("mute", "{\"name\":\"Mia\",\"mute\":true,\"timeout\":60000}");
		s.awaitTick();
		JsonObject body = s.ok("player", "{\"name\":\"Mia\"}");
		assertTrue(body.get("mute").getAsBoolean());
		assertTrue(body.get("mutetimeout").getAsLong() > 50000);
		s.ok("mute", "{\"name\":\"Mia\",\"mute\":false}");
		s.awaitTick();
		assertFalse(s.ok("player", "{\"name\":\"Mia\"}").get("mute").getAsBoolean());
		assertEquals(3, s.error("mute", "{\"name\":\"Nobody\",\"mute\":true}"));
	}
	
	@Test
	void consoleRunsACommandSeenInOpsThenDeop() throws Exception {
		// The console job keeps the socket open as a stream of frames; frames are skipped until
		// the greeting that contains Console client.
		Socket socket = s.open(0, s.request("console", "{}"));
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (!new String(TestServer.frame(in)).contains("Console client"));
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		CountDownLatch release = s.holdMainThread();
		// a command that arrives in two pieces runs whole, on the main thread
		out.writeInt(7);
		out.write("op ".getBytes());
		Thread.sleep(200);
		out.write("Carl".getBytes());
		Thread.sleep(300);
		assertFalse(Bukkit.getOfflinePlayer("Carl").isOp());
		release.countDown();
		while (!new String(TestServer.frame(in)).contains("Opped Carl"));
		socket.close();
		assertTrue(s.ok("ops", "{}").toString().contains("{\"name\":\"Carl\"}"));
		s.ok("deop", "{\"name\":\"Carl\"}");
		assertFalse(s.ok("ops", "{}").toString().contains("Carl"));
	}
	
	@Test
	void fileJobsStayInThePluginsFolder() throws Exception {
		File data = new File(folder, "plugins/MCMAD");
		// File names start with the plug-in's folder under plugins; type folder creates the
		// directory the upload below writes into.
		s.ok("uploadfile", "{\"filename\":\"MCMAD/up\",\"type\":\"folder\"}");
		Socket socket = s.open(0, s.request("uploadfile", "{\"filename\":\"MCMAD/up/a.txt\"}"));
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// An upload is a long byte count, here 5, followed by that many bytes; the reply comes on
		// the same socket after them.
		out.writeLong(5);
		out.write("hello".getBytes());
		assertEquals("ok", TestServer.reply(socket).get("status").getAsString());
		assertEquals("hello", new String(Files.readAllBytes(new File(data, "up/a.txt").toPath())));
		assertEquals("a.txt", s.ok("fileexplorer", "{\"plugin\":\"MCMAD\",\"path\":\"up\"}").getAsJsonArray("files").get(0).getAsJsonObject().get("filename").getAsString());
		
		DataInputStream in = new DataInputStream(s.open(0, s.request("downloadfile", "{\"filename\":\"MCMAD/up/a.txt\"}")).getInputStream());
		// A download answers with an int status, 200 when the file is found, then a long length
		// and the bytes.
		assertEquals(200, in.readInt());
		byte[] b = new byte[(int) in.readLong()];
		in.readFully(b);
		assertEquals("hello", new String(b));
		
		s.ok("rename", "{\"filename\":\"MCMAD/up/a.txt\",\"filenameTo\":\"MCMAD/up/b.txt\"}");
		assertTrue(new File(data, "up/b.txt").isFile());
		s.ok("delete", "{\"filename\":\"MCMAD/up\"}");
		assertFalse(new File(data, "up").exists());
		
		// A name that leaves the plugins folder gives 4 for download, upload, rename target and
		// delete; a name inside it that does not exist gives 3.
		assertEquals(4, new DataInputStream(s.open(0, s.request("downloadfile", "{\"filename\":\"../x\"}")).getInputStream()).readInt());
		assertEquals(3, new DataInputStream(s.open(0, s.request("downloadfile", "{\"filename\":\"MCMAD/none\"}")).getInputStream()).readInt());
		assertEquals(4, s.error("uploadfile", "{\"filename\":\"../x\"}"));
		assertEquals(4, s.error("rename", "{\"filename\":\"MCMAD/config.yml\",\"filenameTo\":\"../x\"}"));
		assertEquals(4, s.error("delete", "{\"filename\":\"../MCMAD\"}"));
		assertEquals(3, s.error("delete", "{\"filename\":\"MCMAD/none\"}"));
	}
}
