/*
 * Runs one server without Essentials through three tests in a fixed order, because each builds on
 * the state the one before leaves: player statistics kept across a reload, bans and a refused
 * mute, then a shutdown and a new server in the same folder that must load the saved key and
 * record. The statistics timers are found by the thread names java.util.Timer gives by default,
 * Timer- and a number.
 */
package ru.altevo.mcmad.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** A server without Essentials: statistics over a reload, ban and mute, then shutdown and a restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
	
	@TempDir
	static File folder;
	static TestServer s;
	
	@BeforeAll
	static void start() throws Exception {
		s = new TestServer(folder, "s3cret-pass");
	}
	
	@AfterAll
	static void stop() throws Exception {
		s.stop();
	}
	
	static Stream<Thread> timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"));
	}
	
	static boolean timerRuns() {
		return timers().findAny().isPresent();
	}
	
	/** Waits until the statistics timers have written their first row and wait for the next run. */
	static void awaitTimerIdle() throws InterruptedException {
		// Polls up to 100 times 100 ms, 10 seconds in all, until every such thread is in a timed
		// wait; with no timer threads, allMatch is true and it returns at once.
		for (int i = 0; i < 100 && !timers().allMatch(t -> t.getState() == Thread.State.TIMED_WAITING); i++) Thread.sleep(100);
	}
	
	@Test
	@Order(1)
	void joinsCountInStatisticsAndReloadAnswersAgain() throws Exception {
		awaitTimerIdle();
		s.console("join Ann");
		s.console("join Bob");
		s.console("quit Bob");
		s.console("join Bob");
		// Bob quits and rejoins, so the most players ever online at once is 2, not 3.
		assertEquals(2, s.ok("ret", "{}").get("online_max_ever").getAsInt());
		ServerSocket old = s.mcmad.ss;
		s.ok("reload", "{}");
		// Polls up to 10 seconds until a new server socket is open and the plug-in is enabled
		// again; by then the old socket must be closed.
		for (int i = 0; i < 100 && (s.mcmad.ss == old || !s.mcmad.isEnabled()); i++) Thread.sleep(100);
		assertTrue(old.isClosed());
		awaitTimerIdle();
		// the re-enabled timer's first row: a rejoin is not a new player
		JsonArray rows = s.ok("ret", "{}").getAsJsonArray("player_graph");
		JsonObject last = rows.get(rows.size() - 1).getAsJsonObject();
		assertEquals(2, last.get("online_max").getAsInt());
		assertEquals(2, last.get("new_players").getAsInt());
	}
	
	@Test
	@Order(2)
	void banAndMuteWithoutEssentials() throws Exception {
		s.console("join Tim");
		s.console("join Eve");
		s.ok("ban", "{\"name\":\"Tim\",\"reason\":\"grief\",\"timeout\":3600}");
		s.ok("ban", "{\"name\":\"Eve\",\"reason\":\"spam\",\"timeout\":0}");
		s.awaitTick();
		assertNull(s.server.getPlayer("Tim"));
		Thread.sleep(10); // Eve's ban ends the millisecond it is made: let that pass
		JsonArray list = s.ok("banned", "{}").getAsJsonArray("list");
		assertEquals(2, TestServer.entry(list, "Tim").get("type").getAsInt());
		// 3600 was asked, and the listed time must exceed 3590000, which is 3600 × 1000 less 10000
		// as a margin for elapsed time.
		assertTrue(TestServer.entry(list, "Tim").get("time").getAsLong() > 3590000);
		// an expired ban is lifted as it is listed
		assertEquals(0, TestServer.entry(list, "Eve").get("type").getAsInt());
		assertFalse(Bukkit.getOfflinePlayer("Eve").isBanned());
		JsonObject info = s.ok("baninfo", "{\"name\":\"Tim\"}");
		assertEquals("grief", info.get("reason").getAsString());
		assertEquals("MCMAD", info.get("source").getAsString());
		assertTrue(info.get("timestamp_timeout").getAsLong() > info.get("timestamp").getAsLong());
		// Without Essentials the mute job gives error code 8.
		assertEquals(8, s.error("mute", "{\"name\":\"Ann\",\"mute\":true}"));
		// a player who leaves before the ban runs is banned all the same
		s.console("join Kay");
		// With the main thread held, the ban is answered but not yet carried out, and Kay quits on
		// the test thread before it is.
		CountDownLatch release = s.holdMainThread();
		s.ok("ban", "{\"name\":\"Kay\",\"reason\":\"left\"}");
		s.console("quit Kay");
		release.countDown();
		s.awaitTick();
		assertEquals("left", s.ok("baninfo", "{\"name\":\"Kay\"}").get("reason").getAsString());
	}
	
	@Test
	@Order(3)
	void shutdownClosesThePortAndARestartLoadsKeyAndRecord() throws Exception {
		int port = s.mcmad.ss.getLocalPort();
		int record = s.ok("ret", "{}").get("online_max_ever").getAsInt();
		s.ok("shutdown", "{}");
		// stop gives true only if the main thread ended within 10 seconds.
		assertTrue(s.stop());
		// the statistics timers end with the plug-in, the one from before the reload too
		for (int i = 0; i < 50 && timerRuns(); i++) Thread.sleep(100);
		assertFalse(timerRuns());
		// Connecting to the old port must fail, so the socket was closed.
		assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
		byte[] saved = Files.readAllBytes(new File(folder, "plugins/MCMAD/public.der").toPath());
		
		s = new TestServer(folder, "changeme");
		Socket socket = s.open(0, s.request("key", "{}"));
		// The new server must send the same public key bytes as the saved public.der and report
		// the same record, so both were read back rather than made anew.
		assertArrayEquals(saved, TestServer.frame(new DataInputStream(socket.getInputStream())));
		assertEquals(record, s.ok("ret", "{}").get("online_max_ever").getAsInt());
		// the default password refuses privileged requests
		s.console("join Ann");
		// With the password changeme, shutdown, kick, download, fileexplorer and deop each give
		// code 2, and afterwards Ann is still op and online.
		assertEquals(2, s.error("shutdown", "{}"));
		assertEquals(2, s.error("kick", "{\"name\":\"Ann\",\"reason\":\"x\"}"));
		assertEquals(2, new DataInputStream(s.open(0, s.request("downloadfile", "{\"filename\":\"MCMAD/private.der\"}")).getInputStream()).readInt());
		assertEquals(2, s.error("fileexplorer", "{\"plugin\":\"MCMAD\",\"path\":\"\"}"));
		s.console("op Ann");
		assertEquals(2, s.error("deop", "{\"name\":\"Ann\"}"));
		s.awaitTick();
		assertTrue(Bukkit.getOfflinePlayer("Ann").isOp());
		assertEquals(1, Bukkit.getOnlinePlayers().length);
	}
}
