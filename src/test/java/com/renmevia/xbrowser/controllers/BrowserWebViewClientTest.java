/*
 * Drives the tab's BrowserWebViewClient directly, calling its callbacks in page-load order as the
 * WebView would. The effects are read through Robolectric shadows: the last loaded URL, the last
 * evaluated script, toasts, dialogs and the history database. Every test starts from freshly
 * replaced singletons and a newly built activity, whose current tab supplies the view and the
 * client. Dialog tests click a button and then run the main looper so queued work finishes. The
 * fake auth, SSL and message handlers append to one list, so a single string compare checks both
 * which outcomes happened and their order.
 */
package com.renmevia.xbrowser.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.renmevia.xbrowser.BrowserActivity;
import com.x.webshuttl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import unnamed.AdBlockManager;
import unnamed.AppSettings;
import unnamed.BrowserWebView;
import unnamed.IconLoader;
import unnamed.NetworkMonitor;
import unnamed.PreloadManager;
import unnamed.ScriptManager;
import unnamed.UrlRedirector;
import unnamed.UrlRewriter;
import unnamed.UsageTracker;

/** Page loading: the test plays the WebView's part and calls the tab's client. */
@RunWith(RobolectricTestRunner.class)
public class BrowserWebViewClientTest {
	static final String PAGE = "https://www.example.com/";
	BrowserActivity activity;
	WebViewBrowserController tab;
	BrowserWebView view;
	BrowserWebViewClient client;
	/**
	 * JUnit makes a new test instance per test, so this log starts empty each time.
	 */
	ArrayList<String> calls = new ArrayList<String>();

	@Before
	public void start() {
		// These singletons live in static fields, so replacing them keeps settings, counters and
		// rules from carrying over between tests. This is done before building the activity so
		// that any use during startup goes to the fresh instances.
		AppSettings.instance = new AppSettings();
		AdBlockManager.instance = new AdBlockManager();
		NetworkMonitor.instance = new NetworkMonitor();
		UsageTracker.instance = new UsageTracker();
		PreloadManager.instance = new PreloadManager();
		activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		tab = activity.getCurrentTab();
		view = tab.webView;
		// The client is whatever the tab installed on its WebView, read back from the shadow.
		client = (BrowserWebViewClient) shadowOf(view).getWebViewClient();
	}

	void startPage(String url) throws Exception {
		client.onPageStarted(view, url, null);
		// Waits for the preload thread so its work is finished before any assert. The thread field
		// must be set by then, or join throws.
		PreloadManager.getInstance().thread.join();
	}

	String lastLoaded() {
		return shadowOf(view).getLastLoadedUrl();
	}

	String lastScript() {
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	static String read(WebResourceResponse response) throws Exception {
		return new String(response.getData().readAllBytes(), "UTF-8");
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(int button) {
		dialog().getButton(button).performClick();
		// Idling the main looper runs what the click posted, such as handler messages the client
		// sends.
		ShadowLooper.idleMainLooper();
	}

	String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void linkFollowsRedirectAndShowsInAddressBar() throws Exception {
		startPage(PAGE);
		// The to value is percent-encoded. The client returns true and loads the decoded target
		// instead, just as UrlRedirector unwraps it.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://r.example.com/jump?to=https%3A%2F%2Ftarget.org%2F"));
		assertEquals("https://target.org/", lastLoaded());
		// An ordinary link is left to the WebView (false) but is still shown in the address bar.
		assertFalse(client.shouldOverrideUrlLoading(view, PAGE + "b"));
		assertEquals(PAGE + "b", activity.getAddressBar().getText().toString());
	}

	@Test
	public void linkRules() throws Exception {
		startPage(PAGE);
		// While navigationLock is 1 the client swallows the link, and the bar keeps the previous
		// address.
		activity.navigationLock = 1;
		assertTrue(client.shouldOverrideUrlLoading(view, PAGE + "locked"));
		assertEquals(PAGE, activity.getAddressBar().getText().toString());
		activity.navigationLock = 0;

		// A third-party ad jump is stopped with a toast instead of being loaded.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://ads.other.com/ads/jump"));
		assertEquals(activity.getString(R.string.toast_total_block_ad_jump), ShadowToast.getTextOfLatestToast());
		// x: addresses are rewritten to asset pages, keeping their query, and then loaded.
		assertTrue(client.shouldOverrideUrlLoading(view, "x:home?a=1"));
		assertEquals("file:///android_asset/home.html?a=1", lastLoaded());
		// A search link carrying a different from value is reloaded with the app's searchFromCode
		// in its place.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://m.baidu.com/s?wd=a&from=other1"));
		assertEquals("https://m.baidu.com/s?wd=a&from=" + AppSettings.getInstance().searchFromCode, lastLoaded());
		// Non-web schemes such as tel: leave the browser as an activity intent with the same data.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
		assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());

		// With redirects disabled, the wrapped link goes back to the WebView untouched.
		AppSettings.getInstance().disableRedirect = true;
		assertFalse(client.shouldOverrideUrlLoading(view, "https://r.example.com/jump?to=https%3A%2F%2Ftarget.org%2F"));
	}

	@Test
	public void redirectAndRewriteRules() {
		assertEquals("http://a.org/x?y=1", UrlRedirector.getInstance().redirect("https://r.com/?id=7&u=http%3A%2F%2Fa.org%2Fx%3Fy%3D1"));
		// ftp values don't count, so the address stays as it was.
		assertEquals("https://r.com/?u=ftp://a.org", UrlRedirector.getInstance().redirect("https://r.com/?u=ftp://a.org"));
		// mailto: is opaque, so even its http body value is ignored.
		assertEquals("mailto:a@b.org?body=http://c.org", UrlRedirector.getInstance().redirect("mailto:a@b.org?body=http://c.org"));
		// With no ? the whole rest is the page name, and nothing follows .html.
		assertEquals("file:///android_asset/about.html", UrlRewriter.getInstance().rewrite("x:about", 2));
		assertEquals(PAGE, UrlRewriter.getInstance().rewrite(PAGE, 2));
		// No rewrite is needed when from already holds searchFromCode, nor for a host the rule
		// doesn't cover.
		assertFalse(tab.needsUrlRewrite("https://www.baidu.com/s?from=" + AppSettings.getInstance().searchFromCode));
		assertFalse(tab.needsUrlRewrite("https://www.example.com/?from=other1"));
	}

	@Test
	public void adRules() throws Exception {
		// Rules must be loaded from the activity before shouldBlock is asked anything.
		AdBlockManager.getInstance().loadRules(activity);
		AdBlockManager ads = AdBlockManager.getInstance();
		// Arguments are the page, the page host, the request, a type of 1 and a flag. An /ads/
		// path on another host is blocked even with the flag off.
		assertTrue(ads.shouldBlock(PAGE, "www.example.com", "https://cdn.adhost.net/ads/a.js", 1, false));
		// The same path on a subdomain of the page's own site passes with the flag off but is
		// blocked with it on. A non-ad request passes either way.
		assertFalse(ads.shouldBlock(PAGE, "www.example.com", "https://static.example.com/ads/a.js", 1, false));
		assertTrue(ads.shouldBlock(PAGE, "www.example.com", "https://static.example.com/ads/a.js", 1, true));
		assertFalse(ads.shouldBlock(PAGE, "www.example.com", "https://cdn.other.net/app.js", 1, true));
		// A localhost page still gets its ad requests blocked.
		assertTrue(ads.shouldBlock("http://localhost/", "localhost", "http://ads.net/ads/1", 1, false));

		// startRules evaluates a script that defines window.execute_rules. The escaped quotes in
		// the expected CSS show that the selectors sit inside a JavaScript string.
		ads.startRules();
		assertTrue(lastScript().contains("window.execute_rules"));
		assertTrue(lastScript().contains(".ad-banner,div[id^=\\\"google_ads\\\"]{display:none"));
	}

	@Test
	public void requestsAreFilteredServedAndCounted() throws Exception {
		startPage(PAGE);
		String ad = "https://cdn.adhost.net/ads/a.js";
		// A blocked request gets an empty body, not null, so the WebView receives no content. The
		// same request is blocked again on repeat.
		assertEquals("", read(client.shouldInterceptRequest(view, ad)));
		assertEquals("", read(client.shouldInterceptRequest(view, ad)));
		// A same-site /ads/ path passes through, and null lets the WebView fetch it itself.
		assertNull(client.shouldInterceptRequest(view, PAGE + "ads/own.js"));

		// User scripts are served from the scripts folder in the app's files directory, through
		// the x-user-script path on any page.
		File scripts = new File(activity.getFilesDir(), "scripts");
		scripts.mkdirs();
		FileWriter writer = new FileWriter(new File(scripts, "a.js"));
		writer.write("alert(1)");
		writer.close();
		assertEquals("alert(1)", read(client.shouldInterceptRequest(view, PAGE + "x-user-script/a.js")));
		// The library-script path and the supported-languages request are both answered locally
		// with a body containing gtLanguages. The cleardot image is answered with GIF data.
		assertTrue(read(client.shouldInterceptRequest(view, PAGE + "x-lib-script/lib.gt.lan.cn")).contains("gtLanguages"));
		assertTrue(read(client.shouldInterceptRequest(view,
				"https://translate-pa.googleapis.com/v1/supportedLanguages?display_language=zh-CN")).contains("gtLanguages"));
		assertTrue(read(client.shouldInterceptRequest(view, "https://www.google.com/images/cleardot.gif")).startsWith("GIF89a"));

		NetworkMonitor monitor = NetworkMonitor.getInstance();
		// By this point the monitor must hold exactly two requests.
		assertEquals(2, monitor.requests.size());
		// At load state 3, which onPageFinished also sets, and with both flags on, a further
		// request counts as late and is added to the ad request log.
		AppSettings.getInstance().trackLateRequests = true;
		AppSettings.getInstance().logRequests = true;
		tab.setLoadState(3);
		client.shouldInterceptRequest(view, PAGE + "late.js");
		assertEquals(PAGE + "late.js", monitor.lateRequests.get(0));
		assertEquals(1, monitor.lateCount);
		assertTrue(AdBlockManager.getInstance().requestLog.contains(PAGE + "late.js"));

		// After the host is excluded, the test still expects the request list to reach three.
		monitor.setExcluded("www.example.com", true);
		client.shouldInterceptRequest(view, PAGE + "more.js");
		assertEquals(3, monitor.requests.size());

		// A whitelisted host and the skipRequestFilter setting each let an ad request through with
		// null. The whitelist is switched off again so that the second check tests the setting
		// alone.
		AdBlockManager.getInstance().setWhitelisted("www.example.com", true);
		assertNull(client.shouldInterceptRequest(view, "https://cdn.adhost.net/ads/b.js"));
		AdBlockManager.getInstance().setWhitelisted("www.example.com", false);
		AppSettings.getInstance().skipRequestFilter = true;
		assertNull(client.shouldInterceptRequest(view, "https://cdn.adhost.net/ads/c.js"));
	}

	@Test
	public void scaleChangeFitsTextToWidth() {
		// With autoFit on, the fitted width is the view's width divided by the new scale: 800 / 2
		// = 400. That value is stored on the activity and applied as the body's max-width.
		AppSettings.getInstance().autoFit = true;
		view.setRight(800);
		client.onScaleChanged(view, 1f, 2f);
		assertEquals(400, activity.viewportWidth);
		assertEquals("document.body.style.maxWidth='400px'", lastScript());
	}

	/**
	 * Fake handler that claims saved credentials are usable and logs what the client does with it.
	 */
	class Auth extends HttpAuthHandler {
		@Override
		public boolean useHttpAuthUsernamePassword() {
			return true;
		}

		@Override
		public void proceed(String username, String password) {
			calls.add(username + ":" + password);
		}

		@Override
		public void cancel() {
			calls.add("cancel");
		}
	}

	@Test
	public void httpAuthAsksAndProceeds() {
		// The tab's own view offers no stored credentials here, so a form dialog asks. OK passes
		// the typed user and password to proceed.
		client.onReceivedHttpAuthRequest(view, new Auth(), "host", "realm");
		View form = shadowOf(dialog()).getView();
		((TextView) form.findViewById(R.id.username_edit)).setText("ann");
		((TextView) form.findViewById(R.id.password_edit)).setText("pw");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[ann:pw]", calls.toString());
	}

	@Test
	public void httpAuthRules() {
		// A WebView that returns the same stored pair for every host and realm.
		WebView saved = new WebView(activity) {
			@Override
			public String[] getHttpAuthUsernamePassword(String host, String realm) {
				return new String[] { "bob", "secret" };
			}
		};
		// Stored credentials are used directly with no dialog, logging that pair. Cancel on the
		// next dialog cancels the request. With no current tab, the request is cancelled without
		// asking.
		client.onReceivedHttpAuthRequest(saved, new Auth(), "host", "realm");
		client.onReceivedHttpAuthRequest(view, new Auth(), "host", "realm");
		click(DialogInterface.BUTTON_NEGATIVE);
		activity.tab = null;
		client.onReceivedHttpAuthRequest(view, new Auth(), "host", "realm");
		assertEquals("[bob:secret, cancel, cancel]", calls.toString());
	}

	@Test
	public void formResubmissionResendsOnOk() {
		// A handler on the main looper that logs which message arrived. Delivery only happens when
		// click idles the looper.
		Handler target = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				calls.add("sent " + message.what);
			}
		};
		// The arguments follow WebViewClient's order, dontResend then resend. Cancel sends message
		// 1, and OK on the confirm dialog sends message 2.
		client.onFormResubmission(view, target.obtainMessage(1), target.obtainMessage(2));
		click(DialogInterface.BUTTON_NEGATIVE);
		client.onFormResubmission(view, target.obtainMessage(1), target.obtainMessage(2));
		assertEquals(activity.getString(R.string.dlg_resubmit_form_confirm), shadowOf(dialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[sent 1, sent 2]", calls.toString());
	}

	/**
	 * Reads a URL's visit count from the history table, or 0 when there is no row.
	 */
	int visits(String url) {
		Cursor cursor = activity.history.rawQuery("SELECT visits FROM history WHERE url = ?", new String[] { url });
		int visits = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return visits;
	}

	@Test
	public void pageLifecycle() throws Exception {
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		client.onPageStarted(view, PAGE, icon);
		PreloadManager.getInstance().thread.join();
		// The page-start icon is stored under the address without its trailing slash.
		assertEquals(icon, IconLoader.getInstance().icons.get("https://www.example.com"));
		// Starting a page sets load state 1 and injects the rule script.
		assertEquals(1, tab.getLoadState());
		assertTrue(lastScript().contains("window.execute_rules"));
		client.onPageStarted(view, "https://www.example.org/", icon);
		client.doUpdateVisitedHistory(view, "https://www.example.org/", false);
		client.onPageStarted(view, PAGE, null);
		// doUpdateVisitedHistory adds no extra visit. example.org ends with 1, while PAGE, started
		// twice, has 2.
		assertEquals(2, visits(PAGE));
		assertEquals(1, visits("https://www.example.org/"));
		assertEquals(icon, IconLoader.getInstance().icons.get("https://www.example.org"));

		view.loadUrl(PAGE);
		// Finishing sets state 3, runs execute_rules(), counts usage id 18 once, and updates the
		// current host, the bar and the title.
		client.onPageFinished(view, PAGE);
		assertEquals(3, tab.getLoadState());
		assertEquals("execute_rules()", lastScript());
		assertEquals(Integer.valueOf(1), UsageTracker.getInstance().counts.get(18));
		assertEquals("www.example.com", tab.currentHost);
		assertEquals(PAGE, activity.getAddressBar().getText().toString());
		assertEquals(PAGE, activity.getTitle().toString());

		// A load error shows a toast containing its description.
		client.onReceivedError(view, -2, "host not found", PAGE);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("host not found"));

		// In private browsing a started page writes no history row.
		activity.privateBrowsing = true;
		client.onPageStarted(view, "https://private.example.net/", null);
		assertEquals(0, visits("https://private.example.net/"));
	}

	/**
	 * Fake SSL handler that logs whether the client proceeds or cancels.
	 */
	class Ssl extends SslErrorHandler {
		@Override
		public void proceed() {
			calls.add("proceed");
		}

		@Override
		public void cancel() {
			calls.add("cancel");
		}
	}

	/**
	 * An untrusted certificate with an expiry error added, so the warnings list has two rows in
	 * that order. The certificate is valid for 365 days from the epoch.
	 */
	SslError sslError() {
		SslCertificate certificate = new SslCertificate("CN=www.example.com, O=Example", "CN=Test CA, O=Test Org",
				new Date(0), new Date(86400000L * 365));
		SslError error = new SslError(SslError.SSL_UNTRUSTED, certificate, PAGE);
		error.addError(SslError.SSL_EXPIRED);
		return error;
	}

	/**
	 * Collects the warning text of each child row, in display order.
	 */
	ArrayList<String> lines(ViewGroup placeholder) {
		ArrayList<String> lines = new ArrayList<String>();
		for (int i = 0; i < placeholder.getChildCount(); i++)
			lines.add(text(placeholder.getChildAt(i), R.id.warning));
		return lines;
	}

	@Test
	public void sslErrorWarnsAndShowsCertificate() {
		// The first dialog shows one row per error, untrusted first and expired second.
		client.onReceivedSslError(view, new Ssl(), sslError());
		String[] expected = { activity.getString(R.string.ssl_untrusted), activity.getString(R.string.ssl_expired) };
		assertEquals(java.util.Arrays.asList(expected), lines((ViewGroup) shadowOf(dialog()).getView()));

		// Neutral opens the certificate view with the subject's common name, the issuer's
		// organisation, both dates and the same warning rows.
		click(DialogInterface.BUTTON_NEUTRAL);
		View certificate = shadowOf(dialog()).getView();
		assertEquals("www.example.com", text(certificate, R.id.to_common));
		assertEquals("Test Org", text(certificate, R.id.by_org));
		assertFalse(text(certificate, R.id.issued_on).isEmpty());
		assertFalse(text(certificate, R.id.expires_on).isEmpty());
		assertEquals(java.util.Arrays.asList(expected), lines((ViewGroup) certificate.findViewById(R.id.placeholder)));

		// OK on the certificate view leads to a security warning dialog, and OK there proceeds.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.security_warning), shadowOf(dialog()).getTitle());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[proceed]", calls.toString());
	}

	@Test
	public void sslErrorRules() {
		// Trace: closing the certificate view cancels, and Cancel on the first dialog cancels.
		// With warnings off the client proceeds without asking. With no current tab it cancels.
		client.onReceivedSslError(view, new Ssl(), sslError());
		click(DialogInterface.BUTTON_NEUTRAL);
		dialog().cancel();
		ShadowLooper.idleMainLooper();
		client.onReceivedSslError(view, new Ssl(), sslError());
		click(DialogInterface.BUTTON_NEGATIVE);
		AppSettings.getInstance().sslWarningEnabled = false;
		client.onReceivedSslError(view, new Ssl(), sslError());
		activity.tab = null;
		client.onReceivedSslError(view, new Ssl(), sslError());
		assertEquals("[cancel, cancel, proceed, cancel]", calls.toString());
	}
}
