/*
 * Counts uses by integer id in one shared map. The first record of an id stores 1, and each later
 * record adds 1.
 */
package unnamed;

import java.util.HashMap;

/** How often each counted use happened. */
public class UsageTracker {
	public static UsageTracker instance = new UsageTracker();
	public HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

	public static UsageTracker getInstance() {
		return instance;
	}

	public void record(int id) {
		counts.merge(id, 1, Integer::sum);
	}
}
