/*
 * Plain holder for a suggested app's package, class name and icon.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/** An installed app offered as a suggestion. */
public class AppEntry {
	public String packageName;
	public String className;
	public Drawable icon;
}
