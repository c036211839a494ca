/*
 * Connects one WebView's callbacks to a WebViewBrowserController. It decides whether navigations
 * are cancelled, redirected or rewritten, and it answers resource requests from local scripts,
 * assets or empty responses. It also drives the page lifecycle: load state, script injection,
 * network monitoring and ad-rule runs. It shows the HTTP-auth, form-resubmission and SSL warning
 * and certificate dialogs. Everything is read and written through the controller's fields:
 * currentUrl, loadMode and load state. onPageStarted records currentUrl and resets page state, and
 * onPageFinished sets load state 3, which shouldInterceptRequest then reads to treat later
 * requests as late ones.
 */
package com.renmevia.xbrowser.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevia.xbrowser.BrowserActivity;
import com.vrm.project.BuildActivity;
import com.x.webshuttl.R;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import unnamed.PreloadManager;
import unnamed.UrlRedirector;
import unnamed.ScriptManager;
import unnamed.UrlRewriter;
import unnamed.AdBlockManager;
import unnamed.BrowserWebView;
import unnamed.ConfirmDialog;
import unnamed.ResourceConstants;
import unnamed.DomainUtils;
import unnamed.AppSettings;
import unnamed.UsageTracker;
import unnamed.NetworkMonitor;

/**
 * One instance serves one controller; every callback reaches the activity, the WebView and the
 * listener through that controller.
 */
public class BrowserWebViewClient extends WebViewClient {
	public CharSequence message;
	/**
	 * Holds the dialog built by showHttpAuthDialog; the OK, cancel-button and back-cancel paths
	 * all reset it to null once the handler has been answered.
	 */
	public AlertDialog authDialog;
	/**
	 * This class only ever assigns null to authHandler and message, in the same three dialog
	 * callbacks that clear authDialog.
	 */
	public HttpAuthHandler authHandler;
	public final WebViewBrowserController controller;

	public BrowserWebViewClient(WebViewBrowserController controller) {
		this.controller = controller;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		BuildActivity.Null();
		// A nonzero navigationLock swallows every navigation: returning true tells WebView the app
		// handled it, so nothing loads.
		if (controller.activity.navigationLock != 0)
			return true;
		// The link-clicked flag is cleared before any decision, so even a blocked or redirected
		// navigation resets it.
		controller.setLinkClicked(false);

		if (url.startsWith("http")) {
			// Ad-jump blocking needs both settings on, a known current URL and host, and a host
			// that is not whitelisted; shouldBlock is called with strict false here, while
			// shouldInterceptRequest passes the strictMode setting.
			if (AppSettings.getInstance().blockAdJump && AppSettings.getInstance().adBlockEnabled) {
				// check domain
				if (!TextUtils.isEmpty(controller.currentUrl) && !TextUtils.isEmpty(controller.getHost())) {
					if (!AdBlockManager.getInstance().isWhitelisted(controller.getHost())) {
						if (AdBlockManager.getInstance().shouldBlock(controller.currentUrl, controller.getHost(), url,
								controller.getLoadState(), false)) {
							Toast.makeText(controller.activity, R.string.toast_total_block_ad_jump, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
				}
			}
			// startsWith("http") also matches https, so tracking covers both schemes; blocked
			// jumps returned above are not tracked.
			controller.trackUrl(url);
		}
		// Reached by every URL that was not locked or blocked, whatever its scheme.
		controller.onOverrideUrl(url);
		// Both branches run the same steps: listener veto, x: rewrite, address-bar update,
		// controller rewrite, default handling; only the else branch first consults UrlRedirector.
		if (AppSettings.getInstance().disableRedirect || AppSettings.getInstance().directMode) {
			// The listener gets the first say; true from it cancels the navigation with nothing
			// else done.
			if (controller.getListener().shouldOverrideUrlLoading(controller, url))
				return true;
			// check x
			if (url.startsWith("x:")) {
				// x: URLs never load as given: they are rewritten with mode 2 and loaded, and true
				// cancels the original navigation.
				controller.webView.loadUrl(UrlRewriter.getInstance().rewrite(url, 2));
				return true;
			}
			// Only the active tab updates the address bar; background tabs still navigate.
			if (controller.isActive())
				controller.activity.getAddressBar().onNavigate(url);

			if (controller.needsUrlRewrite(url)) {
				controller.webView.loadUrl(controller.rewriteUrl(url));
				return true;
			}
			// The default WebViewClient returns false, which lets WebView load the URL itself.
			return super.shouldOverrideUrlLoading(view, url);
		} else {
			// The redirect is worked out before the listener check but used only after the
			// listener declines; redirect must return a non-null string, since equals is called on
			// it.
			String redirectUrl = UrlRedirector.getInstance().redirect(url);
			if (controller.getListener().shouldOverrideUrlLoading(controller, url))
				return true;
			// An unchanged string means no redirect; any other result is loaded instead and the
			// original navigation is cancelled.
			if (!redirectUrl.equals(url)) {

				controller.webView.loadUrl(redirectUrl);
				return true;
			}
			// check x
			if (url.startsWith("x:")) {
				controller.webView.loadUrl(UrlRewriter.getInstance().rewrite(url, 2));

				return true;
			}
			if (controller.isActive())
				controller.activity.getAddressBar().onNavigate(url);

			if (controller.needsUrlRewrite(url)) {

				controller.webView.loadUrl(controller.rewriteUrl(url));
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		try {
			if (AdBlockManager.getInstance().isBlockedUrl(url)) {
				// A blocked URL gets an empty text/plain body instead of its real content.
				return new WebResourceResponse("text/plain", "utf-8", WebViewBrowserController.getEmptyStream());
			}

			int offset = url.indexOf(ResourceConstants.USER_SCRIPT_TAG);
			if (offset >= 0) {
				// The file name is the text after the tag plus one separator character; for a URL
				// ending "<tag>/foo.js" this yields "foo.js".
				String scriptFile = url.substring(offset + ResourceConstants.USER_SCRIPT_TAG.length() + 1);
				String content = ScriptManager.getInstance().getUserScript(scriptFile);
				// A null script would throw on getBytes; the outer catch then returns null and the
				// request goes to the network.
				ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes("utf-8"));
				return new WebResourceResponse("text/javascript", "UTF8", stream);
			}
			// Library scripts use the same scheme; the user tag is checked first, so a URL
			// containing both is served as a user script.
			offset = url.indexOf(ResourceConstants.LIB_SCRIPT_TAG);
			if (offset >= 0) {
				String scriptFile = url.substring(offset + ResourceConstants.LIB_SCRIPT_TAG.length() + 1);
				String content = ScriptManager.getInstance().getLibScript(scriptFile);
				ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes("utf-8"));
				return new WebResourceResponse("text/javascript", "UTF8", stream);
			}

			// indexOf > 0 ignores a match at index 0; URLs with a scheme put the host later. The
			// bundled t.gif asset is served in place of the remote image.
			if (url.indexOf("www.google.com/images/cleardot.gif") > 0) {
				return new WebResourceResponse("image/gif", "UTF8", controller.activity.getAssets().open("t.gif"));
			}

			// GOOGLE TRANSLATE COMMON JS
			if (url.indexOf("translate-pa.googleapis.com") > 0 && url.indexOf("display_language=zh-CN") > 0) {
				// When the translation script is requested with zh-CN display language, a bundled
				// library script is returned instead of the network one.
				String content = ScriptManager.getInstance().getLibScript("lib.gt.lan.cn");
				ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes("utf-8"));
				return new WebResourceResponse("text/javascript", "UTF8", stream);
			}

			// GOOGLE TRANSLATE MAIN PAGE
			if (url.indexOf("translate.google.com") > 0 && url.indexOf("tl=zh-CN") > 0) {
				// This translation page returns early, so it skips monitoring, logging and ad
				// filtering below.
				return null;
			}
			BuildActivity.Null();

			// Unless the current host is excluded, every request is recorded; trackRequest's flag
			// is true only when the page has already reached load state 3 and trackLateRequests is
			// set.
			if (!NetworkMonitor.getInstance().isExcluded(controller.getHost())) {
				NetworkMonitor.getInstance().addRequest(url);
				NetworkMonitor.getInstance().trackRequest(url,
						controller.getLoadState() == 3 && AppSettings.getInstance().trackLateRequests);
			}
			// onLateRequest counts requests made after the page finished, whether or not
			// trackLateRequests is set.
			if (controller.getLoadState() == 3
					&& !NetworkMonitor.getInstance().isExcluded(controller.getHost()))
				NetworkMonitor.getInstance().onLateRequest();

			if (AppSettings.getInstance().logRequests && controller.isActive()) {
				AdBlockManager.getInstance().logRequest(url);
			}
			// skipRequestFilter returns before the ad filter but after monitoring and logging have
			// run.
			if (AppSettings.getInstance().skipRequestFilter) {
				return null;
			}

			// The filter needs only a non-empty host, unlike the navigation check, which also
			// needs currentUrl; strictMode is passed through.
			if (AppSettings.getInstance().adBlockEnabled && !TextUtils.isEmpty(controller.getHost())) {
				if (!AdBlockManager.getInstance().isWhitelisted(controller.getHost())) {
					if (AdBlockManager.getInstance().shouldBlock(controller.currentUrl, controller.getHost(), url,
							controller.getLoadState(), AppSettings.getInstance().strictMode)) {
						return new WebResourceResponse("text/plain", "utf-8", WebViewBrowserController.getEmptyStream());
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		// auto resize to fit
		if (AppSettings.getInstance().autoFit) {
			// The viewport width is the view width divided by the new scale, truncated: a
			// 1080-pixel view at scale 2.5 gives 432.
			controller.activity.viewportWidth = (int) (view.getWidth() / newScale);
			controller.activity.applyViewportWidth();
		}
	}

	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
		super.onReceivedLoginRequest(view, realm, account, args);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host,
			final String realm) {
		String username = null;
		String password = null;
		// Stored credentials are consulted only when the handler allows reuse and the view is
		// non-null.
		boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

		if (reuseHttpAuthUsernamePassword && view != null) {
			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			// Only a pair of exactly two entries, username then password, counts as stored
			// credentials.
			if (credentials != null && credentials.length == 2) {
				username = credentials[0];
				password = credentials[1];
			}
		}

		// Both values present means a silent proceed; otherwise the active tab gets an empty
		// dialog focused on the username, and a background tab cancels the request.
		if (username != null && password != null) {
			handler.proceed(username, password);
		} else {
			if (controller.isActive()) {
				showHttpAuthDialog(handler, host, realm, null, null, null, 0);
			} else {
				handler.cancel();
			}
		}
	}

	/**
	 * Every exit (OK, Cancel or back) answers the handler exactly once and clears the three auth
	 * fields. Prefill values may be null, and focusId 0 means focus the username field.
	 */
	public final void showHttpAuthDialog(
			final HttpAuthHandler handler, final String host,
			final String realm, final String title, final String realm_username,
			final String realm_password,
			int focusId) {

		final BrowserActivity activity = controller.activity;
		final View v = View.inflate(activity, R.layout.http_authentication, null);
		if (realm_username != null) {
			((TextView) v.findViewById(R.id.username_edit)).setText(realm_username);
		}
		if (realm_password != null) {
			((TextView) v.findViewById(R.id.password_edit)).setText(realm_password);
		}

		// With host example.com and realm Admin and no title, the title reads example.com :
		// "Admin".
		String dialogTitle = (title == null) ? (host + " : \"" + realm + "\"") : title;

		authDialog = new AlertDialog.Builder(activity)
				.setTitle(dialogTitle)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(v)
				.setPositiveButton(R.string.btn_text_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								EditText usernameEdit = (EditText) v
										.findViewById(R.id.username_edit);
								String username = usernameEdit.getText()
										.toString();

								EditText passwordEdit = (EditText) v
										.findViewById(R.id.password_edit);
								String password = passwordEdit
										.getText().toString();

								// The handler proceeds first; the same host, realm and values are
								// then handed to the controller for saving.
								handler.proceed(username, password);
								controller.saveHttpAuthUsernamePassword(host, realm, username, password);

								authDialog = null;
								authHandler = null;
								message = null;
							}
						})
				.setNegativeButton(R.string.btn_text_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								handler.cancel();

								authDialog = null;
								authHandler = null;
								message = null;
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						handler.cancel();

						authDialog = null;
						authHandler = null;
						message = null;
					}
				})
				.create();

		// The soft-input mode is set before show so that the keyboard opens with the dialog.
		authDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		authDialog.show();

		// bring up keyboard by default
		if (focusId != 0) {
			// A nonzero focusId is looked up in the dialog window, so it must name a view inside
			// that dialog.
			authDialog.findViewById(focusId).requestFocus();
		} else {
			((TextView) v.findViewById(R.id.username_edit)).requestFocus();
		}
	}

	@Override
	public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
		// Confirming dispatches the resend message and cancelling dispatches dontResend, so
		// WebView gets one answer per choice.
		new ConfirmDialog(controller.activity) {
			@Override
			public void onConfirm() {
				resend.sendToTarget();
			}

			@Override
			public void onCancel() {
				dontResend.sendToTarget();
			}
		}.show(controller.activity.getString(R.string.dlg_resubmit_form),
				controller.activity.getString(R.string.dlg_resubmit_form_confirm));
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		// The WebView is set up for scripts on every history update, before injection runs.
		ScriptManager.getInstance().setupWebView(view);

		// Injection runs only when loadMode is 0; the same guard appears in onPageStarted and
		// onPageFinished, each with its own injection mode.
		if (controller.loadMode == 0) {
			ScriptManager.getInstance().injectScripts(url, 2);
		}
		// The listener receives the URL rewritten with mode 2, while onUrlChanged receives the raw
		// URL.
		controller.getListener().onUpdateVisitedHistory(controller, UrlRewriter.getInstance().rewrite(url, 2), isReload);
		controller.onUrlChanged(url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		controller.getListener().onReceivedError(controller, errorCode, description, failingUrl);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		BuildActivity.Null();
		// The listener is told before load state changes, using the rewritten URL.
		controller.getListener().onPageFinished(controller, UrlRewriter.getInstance().rewrite(url, 2));
		// Load state 3 is what shouldInterceptRequest checks to classify requests as late.
		controller.setLoadState(3);
		if (controller.isActive())
			controller.notifyPageFinished(url);

		if (controller.loadMode == 0) {
			ScriptManager.getInstance().injectScripts(url, 0);
		}

		// This undoes the hiding done in onPageStarted; here no API-level check applies.
		if (AppSettings.getInstance().hideWebViewWhileLoading)
			controller.webView.setVisibility(View.VISIBLE);

		// Usage counters and currentHost are updated only for http and https pages.
		if (url.startsWith("http")) {
			UsageTracker.getInstance().record(18);
			UsageTracker.getInstance().record(20);
			controller.currentHost = DomainUtils.getHost(url);
		}
		AdBlockManager.getInstance().onPageFinished();
		// run rules
		if (AppSettings.getInstance().adBlockEnabled) {
			// Once the manager has been told the page finished, the rule script runs through the
			// activity, and only when ad blocking is enabled.
			controller.activity.evaluateScript("execute_rules()");
		}
		controller.refreshUi();
		if (url.startsWith("http")) {
			// onPageReady fires 1500 ms later, and the active check runs at that moment, so
			// switching tabs in between suppresses it.
			controller.activity.getUiHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (controller.isActive()) {
						controller.activity.onPageReady();
					}
				}

			}, 1500);
		}
		// The activity receives currentUrl, the URL recorded by onPageStarted, not this callback's
		// argument.
		controller.activity.onUrlLoaded(controller.currentUrl);
	}

	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		
		// linkTouched is reset 1500 ms after start; the cast requires the view to be a
		// BrowserWebView.
		controller.activity.getUiHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((BrowserWebView)view).linkTouched=false;
				BuildActivity.Null();
			}
		}, 1500);
		// Page state is reset before anything below reads it.
		controller.resetPageState();
		if (url.startsWith("http")) {
			controller.getListener().onPageStarted(controller, UrlRewriter.getInstance().rewrite(url, 2), favicon);
		}
		// The previous URL is checked before being overwritten, so leaving a view-source page
		// resets the address bar.
		if (controller.currentUrl != null && controller.currentUrl.startsWith("view-source:")) {
			controller.activity.getAddressBar().resetViewSource();
		}
		controller.currentUrl = url;
		// Pages whose type is 32 skip tracking, the ad counters and the preload start; preloading
		// starts once, and only from the active tab.
		if (url.startsWith("http") && controller.getPageType() != 32) {
			controller.trackUrl(url);
			BuildActivity.Null();
			AdBlockManager.getInstance().onPageStarted();
			if (!PreloadManager.getInstance().isStarted() && controller.isActive())
				PreloadManager.getInstance().start();
		}

		if (AppSettings.getInstance().adBlockEnabled) {
			if (controller.isActive()) {
				// start rule
				AdBlockManager.getInstance().startRules();
			}
		}

		if (controller.loadMode == 0) {
			// Injection here uses view.getUrl() rather than the url argument.
			ScriptManager.getInstance().injectScripts(view.getUrl(), 2);
			controller.onUrlChanged(url);
			if (controller.isActive())
				NetworkMonitor.getInstance().reset();
		}

		// Hiding applies only below Android 10, so on newer versions the view stays visible while
		// loading.
		if (AppSettings.getInstance().hideWebViewWhileLoading && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			controller.webView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
		// Background tabs cancel SSL errors without prompting.
		if (!controller.isActive()) {
			handler.cancel();
			return;
		}

		// Without warnings enabled, or when the controller ignores SSL errors, the load proceeds
		// silently.
		if (!(AppSettings.getInstance().isSslWarningEnabled() && !controller.isSslErrorIgnored())) {
			handler.proceed();
			return;
		}

		LayoutInflater factory = LayoutInflater.from(controller.activity);

		View warningsLayout = factory.inflate(R.layout.ssl_warnings, null);
		LinearLayout placeholder = (LinearLayout) warningsLayout.findViewById(R.id.placeholder);

		// Each flag adds its own row, and several flags can be set together, so the dialog can
		// list more than one warning.
		if (error.hasError(SslError.SSL_UNTRUSTED)) {
			LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
			((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_untrusted);
			placeholder.addView(ll);
		}

		if (error.hasError(SslError.SSL_IDMISMATCH)) {
			LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
			((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_mismatch);
			placeholder.addView(ll);
		}

		if (error.hasError(SslError.SSL_EXPIRED)) {
			LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
			((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_expired);
			placeholder.addView(ll);
		}

		if (error.hasError(SslError.SSL_NOTYETVALID)) {
			LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
			((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_not_yet_valid);
			placeholder.addView(ll);
		}

		// Continue proceeds and Cancel or back cancel; View certificate opens the certificate
		// dialog, leaving the handler unanswered until that dialog closes.
		new AlertDialog.Builder(controller.activity)
				.setTitle(R.string.security_warning)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(warningsLayout)
				.setPositiveButton(R.string.ssl_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						handler.proceed();
					}
				})
				.setNeutralButton(R.string.view_certificate, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showCertificateDialog(view, handler, error);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.cancel();
					}
				})
				.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.cancel();
					}
				})
				.show();
	}

	/**
	 * Returns null without a certificate; when a DName is null, those fields keep the layout's
	 * defaults.
	 */
	public final View buildCertificateView(SslCertificate certificate) {
		if (certificate == null)
			return null;

		View certificateView = LayoutInflater.from(controller.activity)
				.inflate(R.layout.ssl_certificate, null);

		SslCertificate.DName issuedTo = certificate.getIssuedTo();
		if (issuedTo != null) {
			((TextView) certificateView.findViewById(R.id.to_common)).setText(issuedTo.getCName());
			((TextView) certificateView.findViewById(R.id.to_org)).setText(issuedTo.getOName());
			((TextView) certificateView.findViewById(R.id.to_org_unit)).setText(issuedTo.getUName());
		}

		SslCertificate.DName issuedBy = certificate.getIssuedBy();
		if (issuedBy != null) {
			((TextView) certificateView.findViewById(R.id.by_common)).setText(issuedBy.getCName());
			((TextView) certificateView.findViewById(R.id.by_org)).setText(issuedBy.getOName());
			((TextView) certificateView.findViewById(R.id.by_org_unit)).setText(issuedBy.getUName());
		}

		String issuedOn = formatCertificateDate(certificate.getValidNotBefore());
		((TextView) certificateView.findViewById(R.id.issued_on)).setText(issuedOn);

		String expiresOn = formatCertificateDate(certificate.getValidNotAfter());
		((TextView) certificateView.findViewById(R.id.expires_on)).setText(expiresOn);

		return certificateView;
	}

	public final void showCertificateDialog(
			final WebView view,
			final SslErrorHandler handler,
			final SslError error) {
		View certificateView = buildCertificateView(error.getCertificate());
		if (certificateView == null) {
			return;
		}

		LayoutInflater factory = LayoutInflater.from(controller.activity);
		LinearLayout placeholder = (LinearLayout) certificateView.findViewById(R.id.placeholder);

		// The same warning rows as the warning dialog are added, this time inside the certificate
		// layout's placeholder.
		if (error.hasError(SslError.SSL_UNTRUSTED)) {
			LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
			((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_untrusted);
			placeholder.addView(ll);
		}

		if (error.hasError(SslError.SSL_IDMISMATCH)) {
			LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
			((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_mismatch);
			placeholder.addView(ll);
		}

		if (error.hasError(SslError.SSL_EXPIRED)) {
			LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
			((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_expired);
			placeholder.addView(ll);
		}

		if (error.hasError(SslError.SSL_NOTYETVALID)) {
			LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
			((TextView) ll.findViewById(R.id.warning)).setText(R.string.ssl_not_yet_valid);
			placeholder.addView(ll);
		}

		new AlertDialog.Builder(controller.activity)
				.setTitle(R.string.ssl_certificate)
				.setView(certificateView)
				.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// show the SSL warning again
						onReceivedSslError(view, handler, error);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back cancels the load.
						handler.cancel();
					}
				})
				.show();
	}

	public final String formatCertificateDate(String certificateDate) {
		if (certificateDate == null)
			return "";
		try {
			// Parsing uses the default date-time format; a string that fails to parse is returned
			// unchanged, and a parsed date is reformatted in the user's date format.
			Date parsed = DateFormat.getInstance().parse(certificateDate);
			DateFormat formatter = android.text.format.DateFormat.getDateFormat(controller.activity);
			return formatter.format(parsed);

		} catch (ParseException e) {
			return certificateDate;
		}
	}
}
