/*
 * Stores the words as one preference string joined by line breaks, which is read and rewritten
 * whole on each change.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renmevia.xbrowser.BrowserActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** The searched words, newest first, kept in the app's preferences. */
public class SearchHistory {
	public static SearchHistory instance = new SearchHistory();

	public static SearchHistory getInstance() {
		return instance;
	}

	public SharedPreferences getPreferences() {
		return BrowserActivity.getInstance().getSharedPreferences("search_history", 0);
	}

	public ArrayList<String> getWords() {
		String words = getPreferences().getString("words", "");
		// An empty stored string means no words; a word holding a line break would come back as
		// two.
		return words.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(words.split("\n")));
	}

	public void add(String word) {
		ArrayList<String> words = getWords();
		// Removing first keeps each word once. Example: b, a followed by add a gives a, b.
		words.remove(word);
		words.add(0, word);
		// apply writes to disk in the background.
		getPreferences().edit().putString("words", TextUtils.join("\n", words)).apply();
	}

	public void clearAll() {
		getPreferences().edit().remove("words").apply();
	}
}
