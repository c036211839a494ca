/*
 * Holds the ad rules and the blocking state of each page in one shared instance. loadRules reads
 * the rules asset, shouldBlock tests each request against the address fragments and records hits,
 * and startRules puts the hiding selectors into the page. onPageStarted clears the lists kept for
 * a page. onPageFinished adds the page's hits to blockedTotal, so it must run before the next page
 * starts. The whitelist is only read and written by callers.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.renmevia.xbrowser.BrowserActivity;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The ad rules of the asset adblock.txt: a line "##selector" hides the elements it selects, any
 * other line is a fragment of ad addresses.
 */
public class AdBlockManager {
	public static AdBlockManager instance = new AdBlockManager();

	public ArrayList<String> selectors = new ArrayList<String>();
	public ArrayList<String> fragments = new ArrayList<String>();
	public HashSet<String> whitelist = new HashSet<String>();
	public ArrayList<String> blockedUrls = new ArrayList<String>();
	public ArrayList<String> requestLog = new ArrayList<String>();
	public int blockedTotal = 0;

	public static AdBlockManager getInstance() {
		return instance;
	}

	public void loadRules(Context context) throws IOException {
		// The new lists replace the old ones only after the whole file is read, so a read failure
		// keeps the previous rules.
		ArrayList<String> newSelectors = new ArrayList<String>();
		ArrayList<String> newFragments = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("adblock.txt"), "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			line = line.trim();
			// A bare ## adds an empty selector; blank lines are skipped.
			if (line.startsWith("##"))
				newSelectors.add(line.substring(2));
			else if (line.length() > 0)
				newFragments.add(line);
		}
		reader.close();
		selectors = newSelectors;
		fragments = newFragments;
	}

	/** A request to an ad address from another site than the page's, or any in strict mode. */
	public boolean shouldBlock(String pageUrl, String pageHost, String url, int loadState, boolean strict) {
		for (String fragment : fragments) {
			if (url.contains(fragment)) {
				String host = DomainUtils.getHost(url);
				// Takes the last two labels of the page host: news.example.com gives example.com,
				// and a host with one label or none gives itself. pageHost must not be null.
				String site = pageHost.substring(pageHost.lastIndexOf('.', pageHost.lastIndexOf('.') - 1) + 1);
				// Example: on example.com, an ad address on cdn.example.com passes, while one on
				// ads.other.net or one with no host is blocked; strict mode blocks both.
				if (strict || host == null || !(host.equals(site) || host.endsWith("." + site))) {
					blockedUrls.add(url);
					return true;
				}
			}
		}
		return false;
	}

	/** Blocked already on this page. */
	public boolean isBlockedUrl(String url) {
		// A linear search of this page's blocked list.
		return blockedUrls.contains(url);
	}

	public boolean isWhitelisted(String host) {
		return whitelist.contains(host);
	}

	public void setWhitelisted(String host, boolean allowed) {
		if (allowed)
			whitelist.add(host);
		else
			whitelist.remove(host);
	}

	public void logRequest(String url) {
		requestLog.add(url);
	}

	public void onPageStarted() {
		blockedUrls.clear();
		requestLog.clear();
	}

	public void onPageFinished() {
		blockedTotal += blockedUrls.size();
	}

	/** Defines the page's execute_rules(), which hides what the selectors select. */
	public void startRules() {
		// Example: selectors .ad and #banner give .ad,#banner{display:none !important}, which
		// JSONObject.quote turns into a quoted JavaScript string literal below.
		String css = TextUtils.join(",", selectors) + "{display:none !important}";
		// Only defines the function; the style is added when the page calls execute_rules.
		BrowserActivity.getInstance().evaluateScript("window.execute_rules=function(){var s=document.createElement('style');"
				+ "s.textContent=" + JSONObject.quote(css) + ";document.documentElement.appendChild(s);}");
	}
}
