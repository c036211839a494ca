/*
 * Exercises the address bar's suggestion dropdown end to end. Text is set in the bar, background
 * loads are flushed, and the adapter's rows are read back by type or drawn and clicked. Setup
 * visits NEWS and then PAGE, so history holds both, with PAGE listed first. Row types seen here
 * are 0 history, 3 hotwords, 6 the translation row, 7 clipboard, 9 search history, 10 hotword
 * suggestions and 11 the current page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.renmevia.widget.FlowLayout;
import com.renmevia.xbrowser.BrowserActivity;
import com.renmevia.xbrowser.controllers.BrowserWebViewClient;
import com.renmevia.xbrowser.searchbox.SuggestionInputView;
import com.x.webshuttl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** The address bar: text typed into the bar, rows drawn and clicked as the dropdown does. */
@RunWith(RobolectricTestRunner.class)
public class SuggestAdapterTest {
	static final String PAGE = "https://www.example.com/";
	static final String NEWS = "https://news.example.org/today";
	BrowserActivity activity;
	SuggestionInputView bar;
	SuggestAdapter adapter;
	BrowserWebViewClient client;

	@Before
	public void start() throws Exception {
		// Fresh singletons before the activity is built, so hotwords, preloads and icons from
		// earlier tests don't reach the rows.
		AppSettings.instance = new AppSettings();
		HotwordManager.instance = new HotwordManager();
		PreloadManager.instance = new PreloadManager();
		IconLoader.instance = new IconLoader();
		activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		bar = activity.getAddressBar();
		adapter = bar.adapter;
		client = (BrowserWebViewClient) shadowOf(activity.getCurrentTab().webView).getWebViewClient();
		visit(NEWS);
		visit(PAGE);
		// Waits for the preloading the two visits started.
		PreloadManager.getInstance().thread.join();
	}

	void visit(String url) {
		client.onPageStarted(activity.getCurrentTab().webView, url, null);
	}

	void type(String text) throws Exception {
		// Dropping and regaining focus makes every call begin with a focus change, which the
		// empty-text cases rely on.
		bar.clearFocus();
		bar.requestFocus();
		bar.setText(text);
		// Each round has three steps. A short real sleep covers timed work. Then a no-op task is
		// queued, and its get returns only after every load queued earlier on SourceManager's
		// single thread has run. Finally 300 ms of main-looper time delivers posted results and
		// delayed filtering.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			SourceManager.getInstance().executor.submit(() -> { }).get();
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		}
	}

	ArrayList<Integer> types() {
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (SuggestAdapter.SuggestItem item : adapter.items.entries)
			types.add(item.type);
		return types;
	}

	int row(int type) {
		return types().indexOf(type);
	}

	/**
	 * Draws the first row of the given type, relying on row to find it (-1 when absent).
	 */
	View view(int type) {
		return adapter.getView(row(type), null, (ViewGroup) bar.getParent());
	}

	String loaded() {
		return shadowOf(activity.getCurrentTab().webView).getLastLoadedUrl();
	}

	@Test
	public void typingSuggestsHistoryHotwordsAndCompletesHost() throws Exception {
		AppSettings.getInstance().translateSuggestEnabled = true;
		// Typing exa gives hotword suggestions and then both history rows, with PAGE first. The
		// bar completes to example.com and selects the added tail, from 3 (the length of exa) to
		// 11 (the length of example.com).
		type("exa");
		assertEquals(Arrays.asList(10, 0, 0), types());
		assertEquals(PAGE, adapter.items.entries.get(1).data);
		assertEquals("example.com", bar.getText().toString());
		assertEquals(3, bar.getSelectionStart());
		assertEquals(11, bar.getSelectionEnd());
		assertTrue(bar.isPopupShowing());

		// With translation on, a plain word yields only the translation row.
		type("hello");
		assertEquals(Arrays.asList(6), types());
		assertEquals("你好", ((TextView) view(6).findViewById(R.id.sug_item_data)).getText().toString());
	}

	@Test
	public void typingRules() throws Exception {
		// Private browsing with empty text lists no history rows.
		activity.privateBrowsing = true;
		type("");
		assertFalse(types().contains(0));
		activity.privateBrowsing = false;
		// With autocomplete off, the text stays as typed.
		AppSettings.getInstance().autoCompleteDisabled = true;
		type("news");
		assertEquals(Arrays.asList(10, 0), types());
		assertEquals("news", bar.getText().toString());

		activity.privateBrowsing = true;
		// In private mode a keyword still matches history (today is part of NEWS), yet exa now
		// gives hotword suggestions only.
		type("today");
		assertEquals(Arrays.asList(10, 0), types());
		type("exa");
		assertEquals(Arrays.asList(10), types());

		// Filtering on another thread changes no rows until the main looper runs. The looper then
		// publishes the result for this long keyword: the current-page row and hotwords.
		Thread worker = new Thread(() -> ((SuggestAdapter.SuggestFilter) adapter.filter).performFiltering(PAGE + PAGE + PAGE));
		worker.start();
		worker.join();
		assertEquals(Arrays.asList(10), types());
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(11, 3), types());
	}

	@Test
	public void focusListsKeywordFreeRows() throws Exception {
		// onSelected records a search word, so the search-history row appears.
		bar.onSelected("weather");
		ClipboardHelper.copyText(activity, "hello world");
		type("");
		// For empty text the order is current page, search history, hotwords, clipboard, then
		// history, with PAGE first at index 4.
		assertEquals(Arrays.asList(11, 9, 3, 7, 0, 0), types());
		assertEquals(PAGE, adapter.items.entries.get(4).data);
		// Clipboard text with a space is a search query per UrlUtils, so its row is titled as a
		// search. example.net is a dotted host, so its row gets the visit title.
		assertEquals(activity.getString(R.string.prefix_search), adapter.getItem(3).title);
		assertTrue(bar.isPopupShowing());

		ClipboardHelper.copyText(activity, "example.net");
		type("");
		assertEquals(activity.getString(R.string.prefix_visit), adapter.getItem(row(7)).title);
	}

	@Test
	public void rowsDrawFromTheirLayouts() throws Exception {
		bar.onSelected("weather");
		ClipboardHelper.copyText(activity, "hello");
		type("");
		// The hotwords row draws 10 chips.
		assertEquals(10, ((FlowLayout) view(3).findViewById(R.id.hot_words)).getChildCount());
		assertTrue(view(9).findViewById(R.id.btn_clean_search_his) != null);
		assertEquals("hello", ((TextView) view(7).findViewById(R.id.clipboard_text_content)).getText().toString());
		assertEquals(PAGE, ((TextView) view(11).findViewById(R.id.sug_item_data)).getText().toString());

		type("exa");
		// The first suggestion chip shows example, bold-italic and magenta over all 7 characters.
		TextView chip = (TextView) ((FlowLayout) view(10).findViewById(R.id.hot_words)).getChildAt(0);
		Spanned word = (Spanned) chip.getText();
		assertEquals("example", word.toString());
		assertEquals(Typeface.BOLD_ITALIC, word.getSpans(0, 7, StyleSpan.class)[0].getStyle());
		assertEquals(Color.MAGENTA, word.getSpans(0, 7, ForegroundColorSpan.class)[0].getForegroundColor());

		View history = adapter.getView(1, null, (ViewGroup) bar.getParent());
		Spanned title = (Spanned) ((TextView) history.findViewById(R.id.sug_item_title)).getText();
		assertEquals(12, title.getSpanStart(title.getSpans(0, title.length(), ForegroundColorSpan.class)[0]));
		ImageView icon = (ImageView) history.findViewById(R.id.sug_item_icon);
		// With no favicon the default icon shows. After saveFavicon for PAGE, the row draws a
		// bitmap.
		assertEquals(R.drawable.ic_fav_default, shadowOf(icon.getDrawable()).getCreatedFromResId());

		IconLoader.getInstance().saveFavicon(PAGE, android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
		history = adapter.getView(1, null, (ViewGroup) bar.getParent());
		assertTrue(((ImageView) history.findViewById(R.id.sug_item_icon)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void choosingOpensOrSearches() throws Exception {
		type("exa");
		((FlowLayout) view(10).findViewById(R.id.hot_words)).getChildAt(0).performClick();
		// The chip click runs a search for its word and records that word in search history.
		assertEquals("https://www.baidu.com/s?from=1024x&wd=example", loaded());
		assertEquals(Arrays.asList("example"), SearchHistory.getInstance().getWords());

		// Row 2 is the NEWS history row here, and clicking it opens that address.
		adapter.getView(2, null, (ViewGroup) bar.getParent()).findViewById(R.id.suggestionItem).performClick();
		assertEquals(NEWS, loaded());

		bar.setText("example.net/a");
		bar.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("http://example.net/a", loaded());
		assertEquals("http://example.net/a", bar.getText().toString());

		ClipboardHelper.copyText(activity, "x:about");
		type("");
		// A clipboard x: address passes through UrlRewriter like a typed one.
		bar.getOnItemClickListener().onItemClick(null, null, row(7), 0);
		assertEquals("file:///android_asset/about.html", loaded());
	}

	@Test
	public void rowButtons() throws Exception {
		bar.onSelected("weather");
		type("");
		SuggestAdapter.SuggestItem hotwords = adapter.getItem(row(3));
		String first = ((HotwordEntry) ((ArrayList<?>) hotwords.data).get(0)).word;
		// Next replaces the words inside the same list the row holds, so the first word read
		// through the old reference changes.
		view(3).findViewById(R.id.btn_next_hot_words).performClick();
		assertFalse(first.equals(((HotwordEntry) ((ArrayList<?>) hotwords.data).get(0)).word));

		// Clearing search history removes its row and empties the stored words.
		view(9).findViewById(R.id.btn_clean_search_his).performClick();
		assertEquals(-1, row(9));
		assertTrue(SearchHistory.getInstance().getWords().isEmpty());

		// Copy puts the page address on the clipboard and shows a toast.
		view(11).findViewById(R.id.copy_url).performClick();
		assertEquals(PAGE, ClipboardHelper.getText(activity).toString());
		assertEquals(activity.getString(R.string.toast_copy_to_clip_board), ShadowToast.getTextOfLatestToast());

		// The site settings dialog is titled with the host. Turning switch 0 on whitelists the
		// host for ads, and turning switch 1 off excludes it in the network monitor.
		view(11).findViewById(R.id.site_setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("www.example.com", shadowOf(dialog).getTitle());
		ViewGroup switches = (ViewGroup) shadowOf(dialog).getView();
		((Switch) switches.getChildAt(0)).setChecked(true);
		((Switch) switches.getChildAt(1)).setChecked(false);
		assertTrue(AdBlockManager.getInstance().isWhitelisted("www.example.com"));
		assertTrue(NetworkMonitor.getInstance().isExcluded("www.example.com"));
	}

	@Test
	public void scoringOrdersRows() {
		int[] types = { 0, 6, 7, 3, 9, 11, 0 };
		String[] data = { "https://exa.org/", null, "exa", null, null, PAGE, "https://www.exa.org/" };
		ArrayList<SuggestAdapter.SuggestItem> items = new ArrayList<SuggestAdapter.SuggestItem>();
		for (int i = 0; i < types.length; i++) {
			SuggestAdapter.SuggestItem item = adapter.new SuggestItem();
			item.type = types[i];
			item.data = data[i];
			item.title = data[i];
			items.add(item);
		}
		adapter.keyword = "exa";
		adapter.scoreItems(items);
		adapter.sortByScore(items);
		ArrayList<String> order = new ArrayList<String>();
		for (SuggestAdapter.SuggestItem item : items)
			order.add(item.type + ":" + item.score);
		assertEquals(Arrays.asList("11:" + Integer.MAX_VALUE, "9:" + (Integer.MAX_VALUE - 1), "3:" + (Integer.MAX_VALUE - 2),
				"7:" + (Integer.MAX_VALUE - 3), "6:" + (Integer.MAX_VALUE - 4), "0:2080", "0:2066"), order);
	}

	@Test
	public void searchQueryRule() {
		// 1.5 is searched because 5 is not a two-letter ending. On the address side,
		// localhost:8080 counts because it matches the scheme pattern.
		for (String query : new String[] { "weather", "hello world", "1.5", "example.com is" })
			assertTrue(query, UrlUtils.isSearchQuery(query));
		for (String address : new String[] { "example.com", "www.example.co.uk/a?b=1", "localhost:8080", "x:about", "https://a" })
			assertFalse(address, UrlUtils.isSearchQuery(address));
	}

	@Test
	public void localSourceQueries() {
		// Gives NEWS a title so title matching has something to find.
		activity.history.execSQL("UPDATE history SET title = 'Daily Paper' WHERE url = ?", new Object[] { NEWS });
		// LocalSource(true) finds Paper in the title, while LocalSource(false) finds nothing
		// because no address contains it.
		LocalSource titles = new LocalSource(true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "query_match");
		params.put("keyword", "Paper");
		titles.load(params);
		assertEquals(NEWS, titles.getData().get(0).url);
		LocalSource addresses = new LocalSource(false);
		addresses.load(params);
		assertTrue(addresses.getData().isEmpty());

		// A second visit puts NEWS first for last_visit with weight 2, and both visited pages come
		// back.
		visit(NEWS);
		params.put("action", "last_visit");
		titles.load(params);
		assertEquals(NEWS, titles.getData().get(0).url);
		assertEquals(2, titles.getData().get(0).weight);
		assertEquals(2, titles.getData().size());
	}
}
