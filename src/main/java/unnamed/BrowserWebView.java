/*
 * A WebView with a public linkTouched flag; the two-argument constructor lets it be inflated from
 * a layout.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BrowserWebView extends WebView {
	public boolean linkTouched;

	public BrowserWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
