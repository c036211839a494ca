/*
 * Wraps the activity's web view as one tab and keeps that page's state: the current address, the
 * load state, flags and the last tracked address. The constructor needs the activity's layout to
 * be set, because it finds the web view by id. It then hands the view to ScriptManager and
 * installs a BrowserWebViewClient bound to this controller. Events go back to the activity, which
 * is also the Listener, and the controller writes visits to the activity's history database.
 */
package com.renmevia.xbrowser.controllers;

import android.graphics.Bitmap;

import com.renmevia.xbrowser.BrowserActivity;
import com.x.webshuttl.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppSettings;
import unnamed.BrowserWebView;
import unnamed.DomainUtils;
import unnamed.ScriptManager;

/** One tab: its web view and the state of the page it shows. */
public class WebViewBrowserController {
	/**
	 * Captures the from= value of 1 to 20 lowercase letters, digits or underscores.
	 */
	public static final Pattern FROM_CODE = Pattern.compile("from=([a-z0-9_]{1,20})");

	public interface Listener {
		boolean shouldOverrideUrlLoading(WebViewBrowserController tab, String url);

		void onPageStarted(WebViewBrowserController tab, String url, Bitmap favicon);

		void onPageFinished(WebViewBrowserController tab, String url);

		void onUpdateVisitedHistory(WebViewBrowserController tab, String url, boolean isReload);

		void onReceivedError(WebViewBrowserController tab, int errorCode, String description, String failingUrl);
	}

	public final BrowserActivity activity;
	public final BrowserWebView webView;
	public String currentUrl;
	public String currentHost;
	public int loadMode = 0;
	public int loadState = 0;
	public int pageType = 0;
	public boolean linkClicked;
	public boolean sslErrorIgnored;
	public String overrideUrl;
	public String trackedUrl;

	public WebViewBrowserController(BrowserActivity activity) {
		this.activity = activity;
		webView = (BrowserWebView) activity.findViewById(R.id.web_view);
		ScriptManager.getInstance().setupWebView(webView);
		webView.setWebViewClient(new BrowserWebViewClient(this));
	}

	public static InputStream getEmptyStream() {
		// Returns a new empty stream on each call, so no two readers share a position.
		return new ByteArrayInputStream(new byte[0]);
	}

	public Listener getListener() {
		return activity;
	}

	public boolean isActive() {
		return activity.getCurrentTab() == this;
	}

	public String getHost() {
		return DomainUtils.getHost(currentUrl);
	}

	public int getLoadState() {
		return loadState;
	}

	public void setLoadState(int state) {
		loadState = state;
	}

	/** Back to loading for a new page. */
	public void resetPageState() {
		loadState = 1;
		linkClicked = false;
	}

	public int getPageType() {
		return pageType;
	}

	public String getTitle() {
		return webView.getTitle();
	}

	public boolean isSslErrorIgnored() {
		return sslErrorIgnored;
	}

	public void setLinkClicked(boolean clicked) {
		linkClicked = clicked;
	}

	public void onOverrideUrl(String url) {
		overrideUrl = url;
	}

	/** Counts a visit in the history, once for an address that comes several times in a row. */
	public void trackUrl(String url) {
		// An address equal to the last tracked one is skipped, so repeats in a row count once; in
		// private browsing nothing is written and trackedUrl stays as it was.
		if (url.equals(trackedUrl) || activity.isPrivateBrowsing())
			return;
		trackedUrl = url;
		// A first visit inserts the row with the address as its title and zero visits, so the
		// update below always finds a row. Example: a new address ends with visits 1 and the
		// current time.
		activity.history.execSQL("INSERT OR IGNORE INTO history (url, title, visits, time) VALUES (?, ?, 0, 0)",
				new Object[] { url, url });
		activity.history.execSQL("UPDATE history SET visits = visits + 1, time = ? WHERE url = ?",
				new Object[] { System.currentTimeMillis(), url });
	}

	public void onUrlChanged(String url) {
		// Only the tab the activity shows may change the address bar.
		if (isActive())
			activity.getAddressBar().onNavigate(url);
	}

	public void notifyPageFinished(String url) {
		activity.onUrlLoaded(url);
	}

	public void refreshUi() {
		activity.setTitle(getTitle());
	}

	/** Search links of another app's from= code get this browser's. */
	public boolean needsUrlRewrite(String url) {
		Matcher matcher = FROM_CODE.matcher(url);
		return url.indexOf("baidu.com") > 0 && matcher.find()
				&& !matcher.group(1).equals(AppSettings.getInstance().searchFromCode);
	}

	public String rewriteUrl(String url) {
		// Replaces every from= match, not only the first.
		return FROM_CODE.matcher(url).replaceAll("from=" + AppSettings.getInstance().searchFromCode);
	}

	@SuppressWarnings("deprecation")
	public void saveHttpAuthUsernamePassword(String host, String realm, String username, String password) {
		webView.setHttpAuthUsernamePassword(host, realm, username, password);
	}
}
