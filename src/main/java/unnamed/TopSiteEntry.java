/*
 * A plain holder for a site's title and address, read through getters.
 */
package unnamed;

public class TopSiteEntry {
	public String title;
	public String url;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
