/*
 * Decides whether text typed into the address bar should be searched for rather than opened.
 */
package unnamed;

public class UrlUtils {
	/** Text with a space, or neither a scheme nor a dotted host, is searched for. */
	public static boolean isSearchQuery(String text) {
		text = text.trim();
		if (text.contains(" "))
			return true;
		// Any letter-led scheme before a colon counts as an address, which also catches x:about
		// and localhost:8080.
		if (text.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
			return false;
		// Otherwise the text must be dotted labels ending in two or more letters, with an optional
		// port and path. 1.5 fails because 5 is not letters.
		return !text.matches("[\\w-]+(\\.[\\w-]+)*\\.[a-zA-Z]{2,}(:\\d+)?([/?#].*)?");
	}
}
