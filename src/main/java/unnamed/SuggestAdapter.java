/*
 * Feeds the browser's suggestion dropdown. Typed text goes through SuggestFilter, which stores the
 * trimmed keyword and schedules queryTask 200 ms later on the adapter's Handler. queryTask asks
 * SourceManager to load the history, hotword and translation sources, with this adapter as the
 * listener. Each finished load runs onLoadFinished on the browser's UI thread, which rebuilds the
 * rows, scores and sorts them, may report an autocomplete host, and swaps in a new ItemList.
 * SuggestItem.type picks each row's score, view type and binder. keyword, items and both source
 * lists are shared by the filter's worker thread, the query task and the UI callbacks.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevia.widget.FlowLayout;
import com.renmevia.xbrowser.BrowserActivity;
import com.renmevia.xbrowser.searchbox.SuggestionInputView;
import com.vrm.project.BuildActivity;
import com.x.webshuttl.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SuggestAdapter extends BaseAdapter implements Filterable,
		OnClickListener, SourceListener {

	/**
	 * The single filter handed out by getFilter; its performFiltering writes keyword and schedules
	 * queryTask.
	 */
	public Filter filter = new SuggestFilter();

	public Context context = null;
	/**
	 * Receives hotword text or target URLs on click, matched hosts for autocomplete, and each
	 * replaced ItemList. onLoadFinished calls it without a null check.
	 */
	public SuggestListener listener = null;

	/**
	 * One dropdown row. In this code, type 0 is recent history, 1 a bookmark, 2 a top site, 3
	 * hotwords, 4 an app, 6 a translation, 7 clipboard text, 9 search history words, 10 hotwords
	 * from the hotword source and 11 the current page.
	 */
	public class SuggestItem {
		public String title = null;

		/**
		 * Its class depends on type: an AppEntry for type 4, an ArrayList of HotwordEntry for
		 * types 3, 9 and 10, the clipboard CharSequence for type 7, and otherwise a URL or result
		 * String.
		 */
		public Object data = null;

		public int type;

		/**
		 * Starts at 0, or at weight plus time of day for history rows from collectItems.
		 * scoreItems then adds to it or overwrites it, and sortByScore orders rows by it, highest
		 * first.
		 */
		public int score = 0;

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A thin wrapper over an ArrayList with initial capacity 24. onLoadFinished replaces the whole
	 * instance rather than editing the one being shown.
	 */
	public class ItemList {
		public ArrayList<SuggestItem> entries = new ArrayList<SuggestAdapter.SuggestItem>(
				24);

		public void add(SuggestItem item) {
			entries.add(item);
		}

		public void clear() {
			entries.clear();
		}

		public int size() {
			return entries.size();
		}

		public void removeAt(int index) {
			entries.remove(index);
		}
	}

	public ItemList items = new ItemList();
	/**
	 * The trimmed filter text. When it is empty the default rows are shown; scoring, highlighting
	 * and host matching all compare against it.
	 */
	public CharSequence keyword = "";
	/**
	 * When non-empty, createSearchItem turns it into the clipboard row.
	 */
	public CharSequence inputText = null;
	/**
	 * Read from dimension resources in the constructor and passed as margins to every hotword
	 * view's FlowLayout params.
	 */
	public int vMargin = 0;
	public int hMargin = 0;
	/**
	 * Sources read by collectSuggestions for a non-empty keyword, in the order they were first
	 * added. addSource keeps the list free of duplicates.
	 */
	public ArrayList<DataSource<?>> sources = new ArrayList<DataSource<?>>();
	/**
	 * Sources loaded for an empty keyword and read by collectItems.
	 */
	public ArrayList<DataSource<?>> historySources = new ArrayList<DataSource<?>>();
	/**
	 * Bound to the looper of the thread that constructs the adapter. Both queryTask and the
	 * rebuild runnable are posted here.
	 */
	public Handler handler = new Handler();

	public interface SuggestListener {
		void onSelected(String text);

		void onAutoComplete(String url);
		
		void onItemsChanged(ItemList items);
	}

	/**
	 * initSources runs first, so the local history source is registered under the name that
	 * queryTask later looks up through addSource.
	 */
	public SuggestAdapter(Context context, SuggestListener caller) {
		this.context = context;
		listener = caller;
		initSources();

		vMargin = (int) this.context.getResources().getDimension(
				R.dimen.hotword_v_margin);
		hMargin = (int) this.context.getResources().getDimension(
				R.dimen.hotword_h_margin);
	}

	public final void applyIcon(SuggestItem item, ImageView icon) {

	}

	@Override
	public void onLoadStart(DataSource<?> source) {

	}

	@Override
	public void onLoadFinished(final DataSource<?> source) {

		// A source with no data leaves the rows already shown untouched.
		final ArrayList<?> results = source.getData();
		if (results == null)
			return;

		// The rebuild replaces items and calls notifyDataSetChanged, so it runs on the browser
		// activity's UI thread.
		BrowserActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				BuildActivity.Null();
				ArrayList<SuggestItem> items = new ArrayList<SuggestAdapter.SuggestItem>();
				ItemList finalList = new ItemList();
				
				// An empty keyword builds the default rows (page, search history, hotwords,
				// clipboard, recent history). Any other keyword builds rows from the query
				// sources.
				if (TextUtils.isEmpty(keyword)) {
					collectItems(items);
					scoreItems(items);
					sortByScore(items);
					logItems(items);
				} else {
					collectSuggestions(items);
					scoreItems(items);
					sortByScore(items);
					logItems(items);
					
					String matchedDomain = null;
					SuggestItem firstItem = null;
					if (items.size() > 0 && !AppSettings.getInstance().autoCompleteDisabled) {						
						// A leading type 10 hotword group holds no URL, so the candidate moves to
						// the next row. A translation row is skipped when a row after it exists.
						if (items.get(0).type == 10) {
							if(items.size() <= 1) {
								firstItem = null;
							} else {
								firstItem = items.get(1);
								if(firstItem.type == 6 && items.size() > 2) {
									firstItem = items.get(2);
								}
								matchedDomain = matchHostPrefix(getDataString(firstItem));
							}
						} else {
							firstItem = items.get(0);
							if(firstItem.type == 6 && items.size() > 1) {
								firstItem = items.get(1);
							}
							matchedDomain = matchHostPrefix(getDataString(firstItem));

						}
						// A translation row is never autocompleted. This covers the case where it
						// was the only candidate left.
						if(matchedDomain != null && 
								firstItem != null && 
								firstItem.type != 6) {
							listener.onAutoComplete(matchedDomain);
						}					
					} else {						
						BuildActivity.Null();
					}
				}
				
				for (SuggestAdapter.SuggestItem item : items) {
					finalList.add(item);
				}
				
				BuildActivity.Null();
				// An empty rebuild keeps the previous rows instead of clearing them.
				if(finalList.size() > 0) {
					SuggestAdapter.this.items = finalList;
					listener.onItemsChanged(SuggestAdapter.this.items);
					notifyDataSetChanged();
				}
			}
		});

	}

	@Override
	public SuggestItem getItem(int position) {
		if (items == null)
			return null;

		return items.entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// check title type
		if (position <= 3) {
			// Only positions 0 to 3 can get a special layout; any later row uses the plain
			// suggestion layout 1. A type 3 row counts as hotwords only when its list is set.
			SuggestItem item = items.entries.get(position);
			if (item.data != null && item.type == 3) {
				return 0; // for hot word
			}

			if (item.type == 9) {
				return 4; // search history
			}
			
			if(item.type == 10) {
				return 5;
			}
			
			if(item.type == 11) {
				return 6;			// for current visited url
			}
			
			if (item.type == 6) {
				return 2; // for translation
			}

			if(item.type == 7) {
				return 3;	// for clipboard data
			}
		}
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		// BaseAdapter needs every value getItemViewType returns to be below this count; the
		// largest is 6.
		return 7;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// Each special row is inflated anew from ViewFactory and ignores the recycled view. Only
		// plain suggestions reuse v.
		final SuggestItem item = getItem(position);
		int viewType = getItemViewType(position);

		if (viewType == 4) { // search history
			v = ViewFactory.getInstance().createView(parent, 4);
			FlowLayout hotWords = (FlowLayout) v.findViewById(R.id.hot_words);
			
			View clearBtn = v.findViewById(R.id.btn_clean_search_his);
			if (clearBtn != null) {
				clearBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clears stored search history and drops this row, using the position
						// captured when the row was bound.
						SearchHistory.getInstance().clearAll();
						items.removeAt(position);
						notifyDataSetChanged();
					}
				});
			}
			bindHotwords(hotWords, item);
		} else if (viewType == 0) {
			v = ViewFactory.getInstance().createView(parent, 0);
			View nextHotword = v.findViewById(R.id.btn_next_hot_words);
			if (nextHotword != null) {
				nextHotword.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Replaces the row's list with a fresh hotword list in place, then
						// redraws.
						if (item.type == 3) {
							item.data = HotwordManager.getInstance().getHotwords();
							notifyDataSetChanged();
						}
					}
				});
			}
			bindHotwords((FlowLayout) v.findViewById(R.id.hot_words), item);
		} else if(viewType == 5) {
			v = ViewFactory.getInstance().createView(parent, 5);
			bindHotwords((FlowLayout) v.findViewById(R.id.hot_words), item);
		} else if(viewType == 6) { // current visit item
			v = ViewFactory.getInstance().createView(parent, 6);
			bindUrlItem(v, item);
		} else if (viewType == 2) { // translation
			v = ViewFactory.getInstance().createView(parent, 2);
			bindSimpleItem(v, item);
		} else if(viewType == 3) {
			v = ViewFactory.getInstance().createView(parent, 3);
			bindClipboard(v, item);
		} else {
			if (v == null) {
				v = ViewFactory.getInstance().createView(parent, 1);

			}

			bindSuggestion(v, item);
		}

		return v;
	}

	/**
	 * Fills the clipboard row: the search or visit prefix as the label and the copied text as the
	 * content.
	 */
	public final void bindClipboard(View v, SuggestItem item) {
		TextView prefix = (TextView) v.findViewById(R.id.clipboard_text_prefix);
		TextView data = (TextView) v.findViewById(R.id.clipboard_text_content);
		
		prefix.setText(item.title);
		data.setText((CharSequence) item.data);
	}

	/**
	 * Ranks row types before any keyword match. History rows beat bookmarks (1024 vs 1023),
	 * bookmarks beat top sites, and apps come last; unlisted types get 0. Hotwords (type 3) get
	 * Integer.MAX_VALUE - 1.
	 */
	public final int baseScore(SuggestItem item) {
		int basicScore = 0;
		if (item.type == 11) {
			basicScore = Integer.MAX_VALUE;
		}

		if (item.type == 3) {
			basicScore = Integer.MAX_VALUE - 1;
		} else if (item.type == 0) {
			basicScore = 1024; // first of history
		} else if (item.type == 1) {
			basicScore = 1023;
		} else if (item.type == 2) {
			basicScore = 1022;
		} else if (item.type == 5) {
			basicScore = 1010;
		} else if (item.type == 4) {
			basicScore = 1008;
		}
		return basicScore;
	}

	/**
	 * Writes the final score of each row in place. Does nothing while keyword is null.
	 */
	public final void scoreItems(ArrayList<SuggestAdapter.SuggestItem> items) {
		if (keyword == null)
			return;

		String kwd = keyword.toString();

		for (SuggestAdapter.SuggestItem item : items) {
			// first, base score 
			int itemScore = baseScore(item);
			int finalScore;
			// The fixed types take constant ranks at the top regardless of the keyword: current
			// page, then hotword groups, hotwords, clipboard and translation.
			if(item.type == 11) {
				finalScore = Integer.MAX_VALUE;
			} else if(item.type == 9 || 
					item.type == 10) {
				finalScore = Integer.MAX_VALUE - 1;	// hot word score first
			} else if(item.type == 3) {
				finalScore = Integer.MAX_VALUE - 2;
			} else if(item.type == 7) {
				finalScore = Integer.MAX_VALUE - 3;	// clipboard
			} else if(item.type == 6) {
				finalScore = Integer.MAX_VALUE - 4;
			} else {
				// second, match to title
				if (item.title != null) {
					int index = item.title.indexOf(kwd);
					// A title match adds more the earlier it starts: for base 1024 a match at 0
					// adds 1034. A title without the keyword adds nothing.
					if (index >= 0)
						item.score += itemScore - index + 10;
				}

				// and to data & match data
				String urlData = getDataString(item);
				if (urlData == null)
					continue;

				// Every row with data gets its base plus 20 added. For example, a type 0 row with
				// a title match at 0 reaches 1034 + 1044 = 2078.
				itemScore += 20;
				item.score += itemScore;
				boolean prefixMatched;
				if (urlData.startsWith("http://")) {
					prefixMatched = urlData.indexOf(kwd) == 7;
				} else if (urlData.startsWith("https://")) {
					prefixMatched = urlData.indexOf(kwd) == 8;
				} else {
					prefixMatched = false;
				}
				if (!prefixMatched)
					continue;

				finalScore = item.score + 10;
			}

			item.score = finalScore;			

		}
	}

	public final void sortByScore(ArrayList<SuggestItem> items) {

		// Sorts in descending order of score. Collections.sort is stable, so rows with equal
		// scores keep the order in which the collectors added them.
		Collections.sort(items, new Comparator<SuggestItem>() {

			@Override
			public int compare(SuggestItem lhs, SuggestItem rhs) {
				return rhs.score - lhs.score;
			}

		});
	}

	public final void logItems(ArrayList<SuggestItem> items) {
		BuildActivity.Null();

		for (SuggestItem item : items) {
			BuildActivity.Null();
		}
	}

	public static String getDataString(SuggestItem suggest) {
		BuildActivity.Null();
		if (suggest.data != null) {
			if (suggest.type == 4) { // is app entry
				AppEntry app = (AppEntry) suggest.data;
				return "app://" + app.packageName;
			}

			if (suggest.data instanceof String) {
				return (String) suggest.data;
			}
		}

		return "";
	}

	/**
	 * Only app rows carry their own icon. Every other row falls back to a favicon or the default
	 * icon in bindSuggestion.
	 */
	public static Drawable getIcon(SuggestItem item) {
		if (item.type == 4) {
			return ((AppEntry) item.data).icon;
		}

		return null;
	}

	public String matchHostPrefix(String urlData) {
		if(keyword == null) return null;
		
		String inputHost = keyword.toString().toLowerCase();
		
		BuildActivity.Null();
		// data without a scheme is returned unchanged
		String dataHost = urlData;
		if(urlData.indexOf("://") > 0) {
			dataHost = null;
			Uri uri = Uri.parse(urlData);
			String domain = uri.getHost();
					
			if(domain == null) return null;
			
			if(domain.startsWith(inputHost)) {
				dataHost = domain;
			} else if(domain.startsWith("www.")) {
				if(domain.substring(4).startsWith(inputHost)) {
					dataHost = domain.substring(4);
				}
			} else if(domain.startsWith("3g.")) {
				if(domain.substring(3).startsWith(inputHost)) {
					dataHost = domain.substring(3);
				}
			} else if(domain.startsWith("m.")) {
				if(domain.substring(2).startsWith(inputHost)) {
					dataHost = domain.substring(2);
				}
			}
		}
		return dataHost;
	}

	/**
	 * Builds the URL that a click selects. App rows also append the class name, and bookmark paths
	 * that don't start with http become an x:bookmark query. Non-text data gives null.
	 */
	public static String getTargetUrl(SuggestItem item) {

		if (item.type == 4) { // app entry
			AppEntry app = (AppEntry) item.data;
			return "app://" + app.packageName + "/" + app.className;
		}

		if (item.type == 1) { // bookmark
			if (!(item.data instanceof String)) {
				return null;
			}
			String path = (String) item.data;
			if (path.startsWith("http")) {
				return path;
			}

			return "x:bookmark?path=" + path;
		}

		if (item.data instanceof String) {
			return (String) item.data;
		} else if (item.data instanceof CharSequence) {
			return item.data.toString();
		}

		return null;
	}

	/**
	 * Resets items to the default rows alone: clipboard, hotwords, current page and search
	 * history. Recent history rows from collectItems are dropped.
	 */
	public void rebuildItems() {

		items.clear();
		ArrayList<SuggestItem> allItems = new ArrayList<SuggestAdapter.SuggestItem>();
		collectItems(allItems);
		// rebuild here
		for (int i = 0; i < allItems.size(); i++) {
			int type = allItems.get(i).type;
			if(type == 7 ||
					type == 3 ||
					type == 11 || 
					type == 9) {
				items.add(allItems.get(i));
			}
		}
	}

	/**
	 * Appends rows for the current keyword from each source in sources, checked by name. The
	 * keyword is lowercased first, so source text must match in lowercase.
	 */
	public final void collectSuggestions(List<SuggestItem> lastItems) {
		String keyword = this.keyword.toString().toLowerCase();

		// first, the history search
		for(int s = 0; s < sources.size(); s++) {
			String sourceName = sources.get(s).getName();
			BuildActivity.Null();

			// Local history is used only outside private browsing, and not when both privacy mode
			// and hiding history in privacy are on.
			if (sourceName.equals("browser.sug.local") &&
					!BrowserActivity.getInstance().isPrivateBrowsing() &&
					(!AppSettings.getInstance().privacyEnabled || !AppSettings.getInstance().hideHistoryInPrivacy)) { // browser local source
				ArrayList<HistoryEntry> historyItems = (ArrayList<HistoryEntry>) sources
						.get(s).getData();
				if (historyItems != null) {
					for (HistoryEntry entry : historyItems) {
						SuggestItem item = new SuggestItem();
						item.title = entry.title;
						item.data = entry.url;
						item.type = entry.type;
						lastItems.add(item);

						// The cap of 15 counts every row already in lastItems. break ends only
						// this source's loop, so later hotword and translation rows are still
						// added.
						if (lastItems.size() >= 15) {
							break;
						}
					}
				} else {
					BuildActivity.Null();
				}
			} else if (sourceName.equals("browser.sug.topsite")) { // add topsites data source
				ArrayList<TopSiteEntry> topsiteItems = (ArrayList<TopSiteEntry>) sources
						.get(s).getData();
				if (topsiteItems != null) {
					for (TopSiteEntry entry : topsiteItems) {
						String url = entry.getUrl();
						int prefixOffset = 0;
						if (url.startsWith("http://")) {
							prefixOffset = 7;
						} else if (url.startsWith("https://")) {
							prefixOffset = 8;
						}

						if (entry.getTitle().indexOf(keyword) >= 0
								|| entry.getUrl().indexOf(keyword) >= prefixOffset) {

							SuggestItem item = new SuggestItem();
							item.title = entry.getTitle();
							item.data = entry.getUrl();
							item.type = 2;

							lastItems.add(item);
						}

						if (lastItems.size() >= 15) {
							break;
						}
					}
				}
			} else if(sourceName.equals(HotwordManager.getInstance().getSourceName())) {
				ArrayList<HotwordEntry> hotwords = (ArrayList<HotwordEntry>) sources.get(s).getData();

				// Disabling hotword suggestions empties the source's own list, so it also stays
				// empty for later reads of that source.
				if(AppSettings.getInstance().hotwordSuggestDisabled && hotwords != null) {
					hotwords.clear();
				}
				if(hotwords != null && hotwords.size() > 0) {
					lastItems.add(createHotwordItem(hotwords, 10));
				}
			} else if(sourceName.equals("browser.trans") &&
					AppSettings.getInstance().translateSuggestEnabled) {
				ArrayList<TranslationEntry> translations = (ArrayList<TranslationEntry>) 
						sources.get(s).getData();
				
				if(translations != null && translations.size() > 0) {
					// Only the first translation becomes a row.
					TranslationEntry translation = translations.get(0);
					
					SuggestItem translationItem = new SuggestItem();
					translationItem.title = translation.title;
					translationItem.data = translation.result;
					translationItem.type = 6;
					
					lastItems.add(translationItem);
				}
			}
		}
		// done here for suggestions
	}

	/**
	 * Builds the default rows shown for an empty keyword, in a fixed order, stopping at 15 rows.
	 */
	public final void collectItems(List<SuggestItem> outItems) {
		// first to collect title: ctrl+v title or current visit

		String currentUrl = BrowserActivity.getInstance().getCurrentUrl();
		// Pages whose URL does not start with http get no current-page row.
		if (currentUrl.startsWith("http")) {
			outItems.add(createVisitItem());
		}

		if(!AppSettings.getInstance().searchHistoryHidden) {
			// collect 
			ArrayList<HotwordEntry> hotWords = HotwordManager.getInstance().getSearchHistoryWords();
			if (hotWords != null && hotWords.size() > 0) {
				outItems.add(createHotwordItem(hotWords, 9));
			}
		}

		ArrayList<HotwordEntry> hotWords = HotwordManager.getInstance().getHotwords();
		if (hotWords != null && hotWords.size() > 0) {
			outItems.add(createHotwordItem(hotWords, 3));
		}

		if(!AppSettings.getInstance().clipboardSuggestDisabled && !TextUtils.isEmpty(inputText)) {
			outItems.add(createSearchItem());
		}

		// first, the history search
		for(int s = 0; s < historySources.size(); s++) {
			String sourceName = historySources.get(s).getName();
			if (sourceName.equals("browser.sug.local")) { // browser local source
				ArrayList<HistoryEntry> historyItems = (ArrayList<HistoryEntry>) historySources
						.get(s).getData();
				if (historyItems != null) {
					for (HistoryEntry entry : historyItems) {
						SuggestItem item = new SuggestItem();
						item.title = entry.title;
						item.data = entry.url;
						item.type = 0;
						item.score += entry.weight;
						if(entry.time != 0) { // for history
							// Adds the time of day in milliseconds. For example, a time of
							// 90,000,000 adds 90,000,000 % 86,400,000 = 3,600,000.
							item.score += entry.time % DateUtils.DAY_IN_MILLIS;
						}
						outItems.add(item);

						// Ends the whole collection once 15 rows exist, counting the page, hotword
						// and clipboard rows added above.
						if (outItems.size() >= 15) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The current-page row, with the active tab's title and URL.
	 */
	public final SuggestItem createVisitItem() {
		SuggestItem item = new SuggestItem();
		item.type = 11;
		item.data = BrowserActivity.getInstance().getCurrentUrl();
		item.title = BrowserActivity.getInstance().getCurrentTab().getTitle();
		
		return item;
	}
	
	/**
	 * The clipboard row. Its label says search when UrlUtils treats inputText as a search query,
	 * and visit otherwise.
	 */
	public final SuggestItem createSearchItem() {
		SuggestItem search = new SuggestItem();
		search.type = 7;
		search.data = inputText;

		if(inputText != null && UrlUtils.isSearchQuery(inputText.toString())) {
			search.title = context.getString(R.string.prefix_search);
		} else {
			search.title = context.getString(R.string.prefix_visit);
		}
		
		return search;
	}
	
	/**
	 * Wraps a whole hotword list as one row; bindHotwords later lays the list out.
	 */
	public final SuggestItem createHotwordItem(Object data, int type) {
		SuggestItem hotwordItem = new SuggestItem();
		hotwordItem.type = type;
		hotwordItem.data = data;
		hotwordItem.title = "hotwords";
		return hotwordItem;
	}

	/**
	 * Registers a LocalSource named browser.sug.local with SourceManager.
	 */
	public final void initSources() {

		// add browser local source
		SourceConfig<HistoryEntry> source = new LocalSource(true);
		source.setName("browser.sug.local");
		source.setUrl("local://browser.sug");

		SourceManager.getInstance().register(source);
	}

	/**
	 * Returns the registered source even when it is already in the list, or null when no source
	 * has that alias.
	 */
	public final DataSource<?> addSource(String alias) {
		DataSource<?> source = SourceManager.getInstance().getSource(alias);
		if (source != null && !sources.contains(source)) {
			sources.add(source);
		}

		return source;
	}
	
	public final DataSource<?> addHistorySource(String alias) {
		DataSource<?> source = SourceManager.getInstance().getSource(alias);
		if (source != null && !historySources.contains(source)) {
			historySources.add(source);
		}

		return source;
	}

	/**
	 * Handles taps on hotword views and on suggestion rows, each identified by the tag its binder
	 * set.
	 */
	@Override
	public void onClick(View v) {
		Object data = v.getTag();

		if (data instanceof HotwordEntry) {
			HotwordEntry entry = (HotwordEntry) data;
			listener.onSelected(entry.word);
			StatsTracker.getInstance().onEvent("hot_word_click");
		} else if (data instanceof SuggestItem) {
			String targetUrl = getTargetUrl((SuggestItem) data);
			// The URL may be null when the row's data is not text.
			listener.onSelected(targetUrl);
		}
	}
	
	/**
	 * Binds the current-page row and wires its copy and site-settings buttons.
	 */
	public final void bindUrlItem(View v, SuggestItem item) {
		final TextView urlTitle = (TextView) v.findViewById(R.id.sug_item_title);
		ImageView icon = (ImageView) v.findViewById(R.id.sug_item_icon);
		icon.getDrawable().clearColorFilter();
		final TextView dataView = (TextView) v.findViewById(R.id.sug_item_data);
		
		urlTitle.setText(item.title);
		dataView.setText((String) item.data);
		ImageView copyBtn = (ImageView) v.findViewById(R.id.copy_url);
		if (copyBtn != null) {
			copyBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Copies the URL as displayed in the row, then confirms with a toast.
					String text = dataView.getText().toString();
					ClipboardHelper.copyText(context, text);
					Toast.makeText(context, R.string.toast_copy_to_clip_board, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		ImageView siteSetting = (ImageView) v.findViewById(R.id.site_setting);
		if (siteSetting != null) {
			siteSetting.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BrowserActivity.getInstance().openSiteSettings();
					// Closes the dropdown only when the listener is the input view itself.
					if(listener != null && listener instanceof SuggestionInputView) {
						((SuggestionInputView) listener).dismissDropDown();
					}
				}
			});
		}
	}
	
	/**
	 * Fills a FlowLayout with tappable views, at most 10 words, each routed to onClick through its
	 * tag.
	 */
	public final void bindHotwords(FlowLayout hotWords, SuggestItem item) {
		hotWords.removeAllViews();

		ArrayList<HotwordEntry> entries = (ArrayList<HotwordEntry>) item.data;
		if (entries != null) {
			int added = 0;

			for (HotwordEntry entry : entries) {
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(hMargin, vMargin);

				TextView hotword = (TextView) ViewFactory.getInstance().createHotwordView();
				hotword.setOnClickListener(this);

				if (entry.word != null) {
					// strip the <strong> markup and mark the word as highlighted
					int strongStart = entry.word.indexOf("<strong>");
					int stop = entry.word.indexOf("</strong>");
					if (strongStart >= 0) {
						int length = entry.word.length();
						if (stop <= 0) {
							stop = length;
						}
						// Keeps only the text between the tags, so <strong>abc</strong>def becomes
						// abc. The word is rewritten in place, but highlighted stays set, so
						// rebinding still styles it.
						entry.word = entry.word.substring(strongStart + 8, stop);
						entry.highlighted = true;
					}
				}

				hotword.setTag(entry);

				// A highlighted word is drawn bold italic and magenta across its whole length.
				if (entry.highlighted) { // match
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							entry.word);
					StyleSpan span = new StyleSpan(Typeface.BOLD_ITALIC);
					ssb.setSpan(span, 0, entry.word.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ForegroundColorSpan color = new ForegroundColorSpan(
							Color.MAGENTA);
					ssb.setSpan(color, 0, entry.word.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					hotword.setText(ssb);
				} else {
					hotword.setText(entry.word);
				}
				hotWords.addView(hotword, params);
				added++;
				if (added >= 10) {
					break;
				}
			}
		}
	}

	/**
	 * Binds a plain suggestion row: title, data line, icon and click target.
	 */
	public final void bindSuggestion(View v, SuggestItem item) {
		TextView title = (TextView) v.findViewById(R.id.sug_item_title);
		TextView data = (TextView) v.findViewById(R.id.sug_item_data);
		ImageView icon = (ImageView) v.findViewById(R.id.sug_item_icon);

		String urlData = getDataString(item);

		// replace the from= parameter of baidu links
		if (!TextUtils.isEmpty(urlData)
				&& urlData.indexOf("baidu.com") > 0) {
			// Rewrites from= followed by 1 to 20 lowercase letters, digits or underscores to the
			// configured search code.
			urlData = urlData.replaceAll("from=[a-z0-9_]{1,20}", "from="
					+ AppSettings.getInstance().searchFromCode);
		}

		Drawable iconDraw = getIcon(item);
		String keyword;

		if (this.keyword == null) {
			keyword = "";
		} else {
			keyword = this.keyword.toString();
		}

		if (!TextUtils.isEmpty(item.title) && !TextUtils.isEmpty(keyword)) {
			int index = item.title.indexOf(keyword);
			// The title highlight covers the first occurrence of the keyword, including one at
			// index 0.
			if (index >= 0 && index + keyword.length() > 0) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						item.title);
				ForegroundColorSpan color = new ForegroundColorSpan(
						Color.MAGENTA);
				ssb.setSpan(color, index, index + keyword.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				title.setText(ssb);
			} else {
				title.setText(item.title);
			}
		} else {
			title.setText(item.title);
		}

		// The title gets two lines when there is no data line, and one line when there is.
		int maxLine = 2;
		if (TextUtils.isEmpty(urlData)) {
			data.setVisibility(View.GONE);
		} else {
			data.setVisibility(View.VISIBLE);
			maxLine = 1;
			if (!TextUtils.isEmpty(urlData) && !TextUtils.isEmpty(keyword)) {
				int index = urlData.indexOf(keyword);
				// The data highlight needs index above 0, so a keyword at the very start of the
				// URL is not coloured.
				if (index > 0 && index + keyword.length() > 0) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							urlData);
					ForegroundColorSpan color = new ForegroundColorSpan(
							Color.MAGENTA);
					ssb.setSpan(color, index, index + keyword.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					data.setText(ssb);
				} else {
					data.setText(urlData);
				}
			} else {
				data.setText(urlData);
			}
		}

		title.setMaxLines(maxLine);

		if (iconDraw != null) {
			icon.setImageDrawable(iconDraw);
		} else {
			String targetUrl = null;
			// Non-app rows load a favicon for the host of their target URL; the default icon is
			// used when none loads.
			if (item.type != 4
					&& item.type != 5) {
				targetUrl = DomainUtils.getHostUrl(getTargetUrl(item));
				if (targetUrl != null) {
					iconDraw = IconLoader.getInstance().loadFavicon(context, targetUrl);
				}
			} else {
				targetUrl = getTargetUrl(item);
				if (iconDraw != null) {
					iconDraw = IconLoader.getInstance().loadFavicon(context, targetUrl);
				}
			}

			if (iconDraw != null) {
				icon.setImageDrawable(iconDraw);
			} else {
				icon.setImageResource(R.drawable.ic_fav_default);
			}

			applyIcon(item, icon);
		}

		View entry = v.findViewById(R.id.suggestionItem);
		// The tag lets onClick resolve the row's target URL.
		entry.setTag(item);
		entry.setOnClickListener(this);
	}

	/**
	 * Binds a translation row: the title and its String result.
	 */
	public final void bindSimpleItem(View v, SuggestItem item) {
		TextView urlTitle = (TextView) v.findViewById(R.id.sug_item_title);
		TextView dataView = (TextView) v.findViewById(R.id.sug_item_data);
		
		urlTitle.setText(item.title);
		dataView.setText((String) item.data);
	}
	
	public void clearItems() {
		items.clear();
	}
	
	// runs 200 ms after the last filter request
	public Runnable queryTask = new Runnable() {
		
		@Override
		public void run() {
			// An empty keyword loads the last visits into historySources, under the same private
			// browsing and privacy rules as history matching.
			if (keyword != null && keyword.equals("")) {
				if(!BrowserActivity.getInstance().isPrivateBrowsing() &&
						(!AppSettings.getInstance().privacyEnabled || !AppSettings.getInstance().hideHistoryInPrivacy)) {
					DataSource<?> source = addHistorySource("browser.sug.local");
					if(source != null) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("action", "last_visit");
						SourceManager.getInstance().load(source, false, SuggestAdapter.this, params);
					}
				}				
				
			} else {
				BuildActivity.Null();
				
				// The same params map goes to all three loads. "wd" is put into it before the
				// hotword load, so the translation load receives it as well.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("action", "query_match");
				params.put("keyword", keyword);
				
				// collect history items first
				if (!BrowserActivity.getInstance().isPrivateBrowsing() &&
						(!AppSettings.getInstance().privacyEnabled || !AppSettings.getInstance().hideHistoryInPrivacy)) {
					DataSource<?> source = addSource("browser.sug.local");
					if(source != null) {
						SourceManager
							.getInstance()
							.load(source, 
									false, 
									SuggestAdapter.this,
									params);
					}
				}
				
				// then collect hotword items
				if (!AppSettings.getInstance().hotwordSuggestDisabled) {
					DataSource<?> source = addSource(HotwordManager.getInstance().getSourceName());
					if(source != null) {
						params.put("wd", keyword);
						SourceManager
							.getInstance()
							.load(source, 
									false, 
									SuggestAdapter.this,
									params);
					}
				}

				// foreign translation
				if(AppSettings.getInstance().translateSuggestEnabled) {
					DataSource<?> source = addSource("browser.trans");
					if(source != null) {
						SourceManager
							.getInstance()
							.load(source,
									false,
									SuggestAdapter.this,
									params);
					}
				}
			}
		}
	};
	
	@Override
	public int getCount() {
		// Counts the current ItemList, or reports 0 when it is missing.
		return (items == null || items.size() == 0) ? 0 : items.size();
	}
	@Override
	public Filter getFilter() {
		return filter;
	}

	public class SuggestFilter extends Filter {

		@Override
		public FilterResults performFiltering(CharSequence constraint) {
			// Input that is null or longer than 50 characters skips querying and restores the
			// default rows.
			if (constraint != null && constraint.length() <= 50) { // not search more than 50 chars
				FilterResults results = new FilterResults();

				keyword = constraint.toString().trim();
				if(keyword != null) {
					String urlCore = keyword.toString();
					// Text containing http or x: schedules no query, so the rows already shown
					// stay as they are.
					if(urlCore.indexOf("http") >= 0 || urlCore.indexOf("x:") >= 0) {
						return results;
					}
				}			

				// Drops every pending post on the handler before scheduling. Typing a, ab and abc
				// within 200 ms runs only one query, for abc.
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(queryTask, 200);
				
				// publishResults is empty, so this count and these values are never used.
				results.count = 100;
				results.values = items;

				return results;
			} else {				
				// the rows are rebuilt on the UI thread, which reads them
				handler.post(new Runnable() {
					public void run() {
						rebuildItems();
						notifyDataSetChanged();
					}
				});

				FilterResults results = new FilterResults();
				results.count = 100;
				results.values = items;

				return results;
			}
		}

		@Override
		public void publishResults(CharSequence constraint,
				FilterResults results) {
			
		}

	}

}
