/*
 * Builds suggestion-row views from a fixed table of layouts, plus bare text views for hotword
 * chips, through one shared instance.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmevia.xbrowser.BrowserActivity;
import com.x.webshuttl.R;

/** The suggestion rows' views, by row type 0 to 6. */
public class ViewFactory {
	public static ViewFactory instance = new ViewFactory();
	public static final int[] LAYOUTS = { R.layout.sug_hotwords, R.layout.sug_item, R.layout.sug_translation,
			R.layout.sug_clipboard, R.layout.sug_search_history, R.layout.sug_hotword_suggest, R.layout.sug_current };

	public static ViewFactory getInstance() {
		return instance;
	}

	public View createView(ViewGroup parent, int type) {
		// type indexes LAYOUTS directly, so it must be 0 to 6 or the array access throws.
		// Inflating with attachToRoot false applies the parent's layout params without adding the
		// view to the parent.
		return LayoutInflater.from(parent.getContext()).inflate(LAYOUTS[type], parent, false);
	}

	public View createHotwordView() {
		// The context is whatever BrowserActivity.getInstance returns, and the padding values are
		// pixels.
		TextView view = new TextView(BrowserActivity.getInstance());
		view.setPadding(16, 8, 16, 8);
		return view;
	}
}
