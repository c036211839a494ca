/*
 * One shared instance holds sources keyed by name and queues their loads on a single worker
 * thread. register fills the map that getSource reads. load wraps the source's own load between
 * the listener's start and finish calls, all on that worker. Callbacks for different loads
 * therefore never interleave and arrive in the order the loads were queued.
 */
package unnamed;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The registered sources by name; loads run one after another off the UI thread. */
public class SourceManager {
	public static SourceManager instance = new SourceManager();
	public HashMap<String, DataSource<?>> sources = new HashMap<String, DataSource<?>>();
	public ExecutorService executor = Executors.newSingleThreadExecutor();

	public static SourceManager getInstance() {
		return instance;
	}

	public void register(DataSource<?> source) {
		// A second source with the same name replaces the first in the map.
		sources.put(source.getName(), source);
	}

	public DataSource<?> getSource(String name) {
		return sources.get(name);
	}

	public void load(final DataSource<?> source, boolean flag, final SourceListener listener,
			final HashMap<String, Object> params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Both callbacks run on the executor thread. The source must also be a
				// SourceConfig, and if its load throws, onLoadFinished is not called.
				listener.onLoadStart(source);
				((SourceConfig<?>) source).load(params);
				listener.onLoadFinished(source);
			}
		});
	}
}
