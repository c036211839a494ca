/*
 * Shared helper that turns on JavaScript in the tab's web view and injects user scripts into the
 * page. It reads user scripts from the files folder and lib scripts from the assets. setupWebView
 * must run first, because injectScripts does nothing without a web view.
 */
package unnamed;

import android.webkit.WebView;

import com.renmevia.xbrowser.BrowserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * User scripts are the files of the app's scripts folder; one with "// @run-at document-start" runs
 * at page start (mode 2), the others when the page has finished (mode 0). Lib scripts are assets.
 */
public class ScriptManager {
	public static ScriptManager instance = new ScriptManager();
	public WebView webView;

	public static ScriptManager getInstance() {
		return instance;
	}

	public File getScriptsDir() {
		return new File(BrowserActivity.getInstance().getFilesDir(), "scripts");
	}

	public String getUserScript(String name) throws IOException {
		return read(new FileInputStream(new File(getScriptsDir(), name)));
	}

	public String getLibScript(String name) throws IOException {
		return read(BrowserActivity.getInstance().getAssets().open(name));
	}

	public static String read(InputStream in) throws IOException {
		try {
			// Reads the whole stream as UTF-8 and closes it even when reading fails.
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	public void setupWebView(WebView view) {
		webView = view;
		view.getSettings().setJavaScriptEnabled(true);
	}

	/** Adds a script tag for each user script of this mode; its request comes back to the web view client. */
	public void injectScripts(String url, int mode) {
		File[] files = getScriptsDir().listFiles();
		// A missing scripts folder makes listFiles return null, so nothing is injected.
		if (files == null || webView == null)
			return;
		for (File file : files) {
			try {
				// Every file is read in full on each call to check for the marker. Example: a.js
				// holding the marker, at mode 2, gets a script tag with src /x-user-script/a.js, a
				// path on the page's own origin.
				if ((getUserScript(file.getName()).contains("// @run-at document-start") ? 2 : 0) == mode)
					webView.evaluateJavascript("(function(){var s=document.createElement('script');s.src='/"
							+ ResourceConstants.USER_SCRIPT_TAG + "/" + file.getName()
							+ "';document.documentElement.appendChild(s);})()", null);
			} catch (IOException e) {
				// A file that cannot be read is skipped, and the rest are still injected.
				e.printStackTrace();
			}
		}
	}
}
