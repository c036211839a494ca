/*
 * Maps the app's x: addresses onto bundled asset pages through one shared instance. Any other
 * address, and null, is returned as is.
 */
package unnamed;

/** Turns the app's own x: addresses into its pages. */
public class UrlRewriter {
	public static UrlRewriter instance = new UrlRewriter();

	public static UrlRewriter getInstance() {
		return instance;
	}

	/** x:name?query becomes file:///android_asset/name.html?query; other addresses stay. */
	public String rewrite(String url, int mode) {
		if (url == null || !url.startsWith("x:"))
			return url;
		int query = url.indexOf('?');
		if (query < 0)
			query = url.length();
		return "file:///android_asset/" + url.substring(2, query) + ".html" + url.substring(query);
	}
}
