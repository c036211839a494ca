/*
 * Reads and writes plain text on the system clipboard.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
	public static void copyText(Context context, String text) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/** The clipboard's text, or null. */
	public static CharSequence getText(Context context) {
		ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		// Only the first item is read; coerceToText turns an item that is not text, such as a URI,
		// into text.
		return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(context);
	}
}
