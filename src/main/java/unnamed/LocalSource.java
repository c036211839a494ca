/*
 * Suggestion source that reads at most 15 rows per load from the activity's history database into
 * HistoryEntry objects.
 */
package unnamed;

import android.database.Cursor;

import com.renmevia.xbrowser.BrowserActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The history of visited pages: action "last_visit" gives the latest visits, "query_match" those
 * whose address (or title, when matchTitle) holds the keyword.
 */
public class LocalSource extends SourceConfig<HistoryEntry> {
	public boolean matchTitle;

	public LocalSource(boolean matchTitle) {
		this.matchTitle = matchTitle;
	}

	@Override
	public void load(HashMap<String, Object> params) {
		String columns = "SELECT title, url, visits, time FROM history ";
		Cursor cursor;
		if ("query_match".equals(params.get("action"))) {
			String like = "%" + params.get("keyword") + "%";
			// The flag parameter is 1 or 0, so one query serves both settings: with 0 the title
			// test is false and only the address is matched. Example: keyword news matches any
			// address containing news, most visited first and then most recent. A % or _ in the
			// keyword acts as a LIKE wildcard.
			cursor = BrowserActivity.getInstance().history.rawQuery(columns + "WHERE url LIKE ? OR (? AND title LIKE ?) "
					+ "ORDER BY visits DESC, time DESC LIMIT 15", new String[] { like, matchTitle ? "1" : "0", like });
		} else {
			cursor = BrowserActivity.getInstance().history.rawQuery(columns + "ORDER BY time DESC LIMIT 15", null);
		}
		ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
		while (cursor.moveToNext()) {
			HistoryEntry entry = new HistoryEntry();
			// The column indexes follow the SELECT order: title, url, visits, time.
			entry.title = cursor.getString(0);
			entry.url = cursor.getString(1);
			entry.weight = cursor.getInt(2);
			entry.time = cursor.getLong(3);
			entries.add(entry);
		}
		cursor.close();
		data = entries;
	}
}
