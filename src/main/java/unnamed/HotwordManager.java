/*
 * Shared holder of the search engine's hot word list and of the suggestion source named
 * browser.sug.hotword, which BrowserActivity registers. loadHotwords fills the list from
 * SuggestService, and PreloadManager calls it off the UI thread. getHotwords then pages through
 * the list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

import service.SuggestService;

/** The hot words of the search engine, ten at a time, and its suggestions for a keyword. */
public class HotwordManager {
	public static HotwordManager instance = new HotwordManager();
	public ArrayList<String> hotwords = new ArrayList<String>();
	public int next = 0;
	public SourceConfig<HotwordEntry> source = new SourceConfig<HotwordEntry>() {
		@Override
		public void load(HashMap<String, Object> params) {
			// Loads suggestions for params wd; a missing wd is sent as the text null.
			data = toEntries(SuggestService.getInstance().suggest(String.valueOf(params.get("wd"))));
		}
	};

	public HotwordManager() {
		source.setName("browser.sug.hotword");
	}

	public static HotwordManager getInstance() {
		return instance;
	}

	public static ArrayList<HotwordEntry> toEntries(ArrayList<String> words) {
		ArrayList<HotwordEntry> entries = new ArrayList<HotwordEntry>();
		for (String word : words)
			entries.add(new HotwordEntry(word));
		return entries;
	}

	public void loadHotwords() {
		hotwords = SuggestService.getInstance().getHotwords();
	}

	/** The next ten hot words, from the start again after the last. */
	public ArrayList<HotwordEntry> getHotwords() {
		ArrayList<String> words = new ArrayList<String>();
		for (int i = 0; i < 10 && i < hotwords.size(); i++)
			words.add(hotwords.get((next + i) % hotwords.size()));
		next += words.size();
		return toEntries(words);
	}

	public ArrayList<HotwordEntry> getSearchHistoryWords() {
		return toEntries(SearchHistory.getInstance().getWords());
	}

	public String getSourceName() {
		return source.getName();
	}
}
