/*
 * Address bar that turns entered text into an address and loads it in the current tab. Its
 * SuggestAdapter supplies the drop-down, and calls back onAutoComplete and onItemsChanged. Picking
 * an item, pressing the keyboard action and a starting intent all end in onSelected. The activity
 * calls onNavigate to show the loaded address.
 */
package com.renmevia.xbrowser.searchbox;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.renmevia.xbrowser.BrowserActivity;

import unnamed.AppSettings;
import unnamed.ClipboardHelper;
import unnamed.SearchHistory;
import unnamed.SuggestAdapter;
import unnamed.UrlRewriter;
import unnamed.UrlUtils;

/** The address bar: typed text is completed and suggested by its SuggestAdapter. */
public class SuggestionInputView extends AutoCompleteTextView implements SuggestAdapter.SuggestListener {
	/**
	 * The from code and the encoded query are appended to this.
	 */
	public static final String SEARCH_URL = "https://www.baidu.com/s?from=";
	public SuggestAdapter adapter;

	public SuggestionInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new SuggestAdapter(context, this);
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSelected(SuggestAdapter.getTargetUrl(adapter.getItem(position)));
			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// A soft keyboard action comes with no event; for a hardware key only the key-down
				// counts, so Enter does not submit twice. Returning true keeps the default action
				// from also running.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					onSelected(getText().toString());
				return true;
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			// On focus the clipboard text is handed to the adapter and an empty filter runs, so
			// suggestions can appear before anything is typed.
			adapter.inputText = ClipboardHelper.getText(getContext());
			performFiltering("", 0);
		}
	}

	/** A search query goes to the search engine and into the search history; an address opens in the tab. */
	@Override
	public void onSelected(String text) {
		if (text == null || text.trim().isEmpty())
			return;
		text = text.trim();
		String url = text;
		if (UrlUtils.isSearchQuery(text)) {
			SearchHistory.getInstance().add(text);
			url = SEARCH_URL + AppSettings.getInstance().searchFromCode + "&wd=" + Uri.encode(text);
		} else if (Uri.parse(text).getScheme() == null) {
			url = "http://" + text;
		}
		dismissDropDown();
		// The web view gets the rewritten address, while the bar shows the address before
		// rewriting.
		BrowserActivity.getInstance().getCurrentTab().webView.loadUrl(UrlRewriter.getInstance().rewrite(url, 2));
		onNavigate(url);
	}

	/** Completes the typed text to the host, with the added part selected. */
	@Override
	public void onAutoComplete(String url) {
		String typed = getText().toString();
		// Example: typed exa and host example.com give exa + mple.com with mple.com selected, so
		// the next keystroke replaces the completion; the typed letters keep their case.
		if (url.length() > typed.length() && url.toLowerCase().startsWith(typed.toLowerCase())) {
			setText(typed + url.substring(typed.length()), false);
			setSelection(typed.length(), url.length());
		}
	}

	@Override
	public void onItemsChanged(SuggestAdapter.ItemList items) {
		// The drop-down opens only when the bar has focus and there are items.
		if (hasFocus() && items.size() > 0)
			showDropDown();
	}

	/** Shows an address without filtering. */
	public void onNavigate(String url) {
		setText(url, false);
	}

	public void resetViewSource() {
		String text = getText().toString();
		if (text.startsWith("view-source:"))
			onNavigate(text.substring("view-source:".length()));
	}
}
