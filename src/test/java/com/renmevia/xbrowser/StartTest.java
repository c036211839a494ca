/*
 * Starts the browser activity under Robolectric with a view intent, then checks the startup
 * wiring. The checks cover the address bar's adapter, the tab's WebView client and JavaScript
 * setting, the address that was loaded and shown, and two registered sources. The address comes
 * from a system property, so the same run works for any page.
 */
package com.renmevia.xbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.renmevia.xbrowser.controllers.BrowserWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.SourceManager;
import unnamed.SuggestAdapter;

/**
 * The README's start: launches the browser with the address of -Daddress (or a default)
 * and prints what its window shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsWithTheAddressBarOverOneTab() {
		String address = System.getProperty("address", "https://www.example.com/");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
		// setup drives the activity through create, start and resume, so the intent has been
		// handled before anything is read.
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

		String loaded = shadowOf(activity.getCurrentTab().webView).getLastLoadedUrl();
		System.out.println("address bar: " + activity.getAddressBar().getText());
		System.out.println("tab loaded: " + loaded);
		assertTrue(activity.getAddressBar().getAdapter() instanceof SuggestAdapter);
		assertTrue(shadowOf(activity.getCurrentTab().webView).getWebViewClient() instanceof BrowserWebViewClient);
		assertTrue(activity.getCurrentTab().webView.getSettings().getJavaScriptEnabled());
		// Both the tab and the address bar must hold the intent's address exactly as given, with
		// no rewriting.
		assertEquals(address, loaded);
		assertEquals(address, activity.getAddressBar().getText().toString());
		// These names must be registered by startup alone, with no suggestion typed yet.
		assertNotNull(SourceManager.getInstance().getSource("browser.trans"));
		assertNotNull(SourceManager.getInstance().getSource("browser.sug.hotword"));
	}
}
