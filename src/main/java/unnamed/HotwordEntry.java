/*
 * A suggestion word with a highlight flag that starts false.
 */
package unnamed;

public class HotwordEntry {
	public String word;
	public boolean highlighted;

	public HotwordEntry(String word) {
		this.word = word;
	}
}
