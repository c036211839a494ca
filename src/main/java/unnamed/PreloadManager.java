/*
 * Runs the loading of the ad rules and the hot words on a new thread.
 */
package unnamed;

import android.content.Context;

import com.renmevia.xbrowser.BrowserActivity;

import java.io.IOException;

/** Loads the ad rules and the hot words off the UI thread, once. */
public class PreloadManager {
	public static PreloadManager instance = new PreloadManager();
	public Thread thread;

	public static PreloadManager getInstance() {
		return instance;
	}

	public boolean isStarted() {
		// True once start has run, even after the thread has ended.
		return thread != null;
	}

	public void start() {
		// BrowserActivity must already be created; the thread keeps only the application context.
		final Context context = BrowserActivity.getInstance().getApplicationContext();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A failure to read the rules is only printed; the hot words still load.
					AdBlockManager.getInstance().loadRules(context);
				} catch (IOException e) {
					e.printStackTrace();
				}
				HotwordManager.getInstance().loadHotwords();
			}
		});
		thread.start();
	}
}
