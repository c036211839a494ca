/*
 * Caches favicons in memory, one per scheme and host; they are filled as pages start and read back
 * as drawables.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/** The icons that pages gave at their start, by scheme://host. */
public class IconLoader {
	public static IconLoader instance = new IconLoader();
	public HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

	public static IconLoader getInstance() {
		return instance;
	}

	public void saveFavicon(String url, Bitmap icon) {
		String hostUrl = DomainUtils.getHostUrl(url);
		// A null icon or an address without a host is ignored; a later icon for the same site
		// replaces the earlier one.
		if (hostUrl != null && icon != null)
			icons.put(hostUrl, icon);
	}

	public Drawable loadFavicon(Context context, String hostUrl) {
		Bitmap icon = icons.get(hostUrl);
		// Builds a new drawable on every call, and gives null when no icon is stored.
		return icon == null ? null : new BitmapDrawable(context.getResources(), icon);
	}
}
