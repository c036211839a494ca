/*
 * One shared instance whose lists callers fill while a page loads. trackRequest keeps only late
 * requests, and onLateRequest raises lateCount separately. reset clears the lists and the count
 * for a new page but keeps the excluded hosts.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;

/** The requests of the current page, those after it finished, and the hosts not monitored. */
public class NetworkMonitor {
	public static NetworkMonitor instance = new NetworkMonitor();

	public ArrayList<String> requests = new ArrayList<String>();
	public ArrayList<String> lateRequests = new ArrayList<String>();
	public int lateCount = 0;
	public HashSet<String> excludedHosts = new HashSet<String>();

	public static NetworkMonitor getInstance() {
		return instance;
	}

	public boolean isExcluded(String host) {
		return excludedHosts.contains(host);
	}

	public void setExcluded(String host, boolean excluded) {
		if (excluded)
			excludedHosts.add(host);
		else
			excludedHosts.remove(host);
	}

	public void addRequest(String url) {
		requests.add(url);
	}

	public void trackRequest(String url, boolean late) {
		if (late)
			lateRequests.add(url);
	}

	public void onLateRequest() {
		lateCount++;
	}

	public void reset() {
		requests.clear();
		lateRequests.clear();
		lateCount = 0;
	}
}
