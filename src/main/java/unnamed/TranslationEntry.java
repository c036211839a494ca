/*
 * A plain pair of a keyword and its translated result, set at construction.
 */
package unnamed;

/** A keyword and its translation. */
public class TranslationEntry {
	public String title;
	public String result;

	public TranslationEntry(String title, String result) {
		this.title = title;
		this.result = result;
	}
}
