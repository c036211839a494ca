/*
 * Host helpers built on Android's Uri parsing; a null address gives null.
 */
package unnamed;

import android.net.Uri;

public class DomainUtils {
	public static String getHost(String url) {
		return url == null ? null : Uri.parse(url).getHost();
	}

	/** scheme://host of an address, or null. */
	public static String getHostUrl(String url) {
		String host = getHost(url);
		return host == null ? null : Uri.parse(url).getScheme() + "://" + host;
	}
}
