/*
 * Gives one shared instance whose redirect unwraps link-wrapper addresses by scanning their query
 * values in order.
 */
package unnamed;

import android.net.Uri;

/** Follows redirect links straight to their target. */
public class UrlRedirector {
	public static UrlRedirector instance = new UrlRedirector();

	public static UrlRedirector getInstance() {
		return instance;
	}

	/** The first query value that is an http(s) address, else the url itself. */
	public String redirect(String url) {
		Uri uri = Uri.parse(url);
		if (!uri.isHierarchical())
			return url;
		for (String name : uri.getQueryParameterNames()) {
			String value = uri.getQueryParameter(name);
			if (value != null && (value.startsWith("http://") || value.startsWith("https://")))
				return value;
		}
		return url;
	}
}
