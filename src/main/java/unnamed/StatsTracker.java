/*
 * Counts named events in one shared map. The first event with a name stores 1, and each repeat
 * adds 1 through merge.
 */
package unnamed;

import java.util.HashMap;

/** How often each named event happened. */
public class StatsTracker {
	public static StatsTracker instance = new StatsTracker();
	public HashMap<String, Integer> events = new HashMap<String, Integer>();

	public static StatsTracker getInstance() {
		return instance;
	}

	public void onEvent(String name) {
		events.merge(name, 1, Integer::sum);
	}
}
