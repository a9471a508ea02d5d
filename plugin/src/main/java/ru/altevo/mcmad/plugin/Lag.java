package ru.altevo.mcmad.plugin;

/**
 * Measures the server's ticks per second. Scheduled to run every tick, it keeps the times of the
 * last ticks.
 */
public class Lag implements Runnable {
	
	private static final int SAMPLES = 100;
	
	private static final long[] ticks = new long[SAMPLES];
	private static volatile int count = 0;
	
	@Override
	public void run() {
		ticks[count % SAMPLES] = System.currentTimeMillis();
		count++;
	}
	
	/**
	 * Ticks per second over the last (at most 100) ticks, up to now; 20, the server's rate, until
	 * two ticks are measured.
	 */
	public static double getTPS() {
		int n = count;
		if (n < 2) return 20;
		int span = Math.min(n, SAMPLES) - 1;
		// Example: after 250 ticks span is 99 and the oldest kept time is tick 150 (counting from
		// 0); 99 intervals in 4950 ms give 20 TPS.
		long elapsed = System.currentTimeMillis() - ticks[(n - 1 - span) % SAMPLES];
		return span * 1000.0 / Math.max(elapsed, 1);
	}
}
