/*
 * Hosts the single browser tab and acts as its WebViewBrowserController.Listener. onCreate stores
 * the activity in the static instance that the singletons reach through getInstance, and opens the
 * history database that trackUrl and LocalSource use. It then registers the hot word and
 * translation suggestion sources with SourceManager. It sets the layout before building the tab,
 * because the controller looks up its web view in that layout. Page events from the tab come back
 * here to save favicons, count visits, refresh titles and show load errors.
 */
package com.renmevia.xbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.renmevia.xbrowser.controllers.WebViewBrowserController;
import com.renmevia.xbrowser.searchbox.SuggestionInputView;
import com.x.webshuttl.R;

import java.util.ArrayList;
import java.util.HashMap;

import service.TranslateService;
import unnamed.AdBlockManager;
import unnamed.HotwordManager;
import unnamed.IconLoader;
import unnamed.NetworkMonitor;
import unnamed.SourceConfig;
import unnamed.SourceManager;
import unnamed.TranslationEntry;

public class BrowserActivity extends Activity implements WebViewBrowserController.Listener {
	/**
	 * Set in onCreate and null until then, so getInstance must not be used before the activity is
	 * created.
	 */
	public static BrowserActivity instance;
	public int navigationLock = 0;
	public int viewportWidth = 0;
	public boolean privateBrowsing = false;
	public SQLiteDatabase history;
	public SuggestionInputView addressBar;
	public WebViewBrowserController tab;
	public Handler uiHandler = new Handler(Looper.getMainLooper());

	public static BrowserActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		history = openOrCreateDatabase("history.db", MODE_PRIVATE, null);
		// url is the primary key, so each address has one row; trackUrl inserts it and counts
		// visits, and onPageFinished fills in the title.
		history.execSQL("CREATE TABLE IF NOT EXISTS history (url TEXT PRIMARY KEY, title TEXT, visits INTEGER, time INTEGER)");
		SourceManager.getInstance().register(HotwordManager.getInstance().source);
		// Loads the translation of params keyword as at most one entry; a null translation leaves
		// an empty list, and a missing keyword is translated as the text null.
		SourceConfig<TranslationEntry> translation = new SourceConfig<TranslationEntry>() {
			@Override
			public void load(HashMap<String, Object> params) {
				String keyword = String.valueOf(params.get("keyword"));
				String result = TranslateService.getInstance().translate(keyword);
				ArrayList<TranslationEntry> entries = new ArrayList<TranslationEntry>();
				if (result != null)
					entries.add(new TranslationEntry(keyword, result));
				data = entries;
			}
		};
		translation.setName("browser.trans");
		SourceManager.getInstance().register(translation);

		setContentView(R.layout.browser);
		addressBar = (SuggestionInputView) findViewById(R.id.address_bar);
		tab = new WebViewBrowserController(this);
		// An address handed to the app in the starting intent is opened as if it had been entered
		// in the address bar.
		if (getIntent().getDataString() != null)
			addressBar.onSelected(getIntent().getDataString());
	}

	public WebViewBrowserController getCurrentTab() {
		return tab;
	}

	public String getCurrentUrl() {
		// Gives an empty string while the tab has no current address.
		return tab.currentUrl == null ? "" : tab.currentUrl;
	}

	public SuggestionInputView getAddressBar() {
		return addressBar;
	}

	public Handler getUiHandler() {
		return uiHandler;
	}

	public boolean isPrivateBrowsing() {
		return privateBrowsing;
	}

	public void evaluateScript(String script) {
		tab.webView.evaluateJavascript(script, null);
	}

	public void applyViewportWidth() {
		// Example: viewportWidth 360 runs document.body.style.maxWidth='360px' in the page.
		evaluateScript("document.body.style.maxWidth='" + viewportWidth + "px'");
	}

	public void onPageReady() {
		onUrlLoaded(getCurrentUrl());
	}

	public void onUrlLoaded(String url) {
		setTitle(tab.getTitle());
		addressBar.onNavigate(url);
	}

	/**
	 * Shows two switches for the current host: ads allowed, which is its whitelist entry, and
	 * requests monitored, which means not being in NetworkMonitor's excluded hosts.
	 */
	public void openSiteSettings() {
		final String host = tab.getHost();
		final Switch allowAds = new Switch(this);
		final Switch monitor = new Switch(this);
		allowAds.setText(R.string.site_allow_ads);
		monitor.setText(R.string.site_monitor_requests);
		allowAds.setChecked(AdBlockManager.getInstance().isWhitelisted(host));
		monitor.setChecked(!NetworkMonitor.getInstance().isExcluded(host));
		// One listener serves both switches and writes both states on every change, so after any
		// toggle both stores match the switches.
		CompoundButton.OnCheckedChangeListener changed = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				AdBlockManager.getInstance().setWhitelisted(host, allowAds.isChecked());
				NetworkMonitor.getInstance().setExcluded(host, !monitor.isChecked());
			}
		};
		allowAds.setOnCheckedChangeListener(changed);
		monitor.setOnCheckedChangeListener(changed);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(allowAds);
		box.addView(monitor);
		// The OK button only closes the dialog; each change is already saved as its switch flips.
		new AlertDialog.Builder(this).setTitle(host).setView(box).setPositiveButton(R.string.btn_text_ok, null).show();
	}

	/** Links in schemes that a web view does not load go to the system. */
	@Override
	public boolean shouldOverrideUrlLoading(WebViewBrowserController tab, String url) {
		// The pattern ignores case, so HTTPS: matches too; returning false lets the web view load
		// the address itself.
		if (url.matches("(?i)(https?|file|about|data|javascript|x):.*"))
			return false;
		try {
			// Example: a tel: link is handed to whatever app can view it, and with no such app a
			// toast shows the address. Either way, returning true stops the web view from loading
			// it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, url, Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public void onPageStarted(WebViewBrowserController tab, String url, Bitmap favicon) {
		IconLoader.getInstance().saveFavicon(url, favicon);
	}

	@Override
	public void onUpdateVisitedHistory(WebViewBrowserController tab, String url, boolean isReload) {
		// Matches both http and https; addresses with other schemes are not counted in the
		// history.
		if (url.startsWith("http"))
			tab.trackUrl(url);
	}

	@Override
	public void onPageFinished(WebViewBrowserController tab, String url) {
		// COALESCE keeps the stored title when the page has none; the update only touches rows
		// that trackUrl already inserted.
		history.execSQL("UPDATE history SET title = COALESCE(?, title) WHERE url = ?", new Object[] { tab.getTitle(), url });
	}

	@Override
	public void onReceivedError(WebViewBrowserController tab, int errorCode, String description, String failingUrl) {
		Toast.makeText(this, getString(R.string.page_error, description, failingUrl), Toast.LENGTH_LONG).show();
	}
}
