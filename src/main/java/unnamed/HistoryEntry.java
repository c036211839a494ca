/*
 * A row of the history table as LocalSource reads it; LocalSource leaves type at 0.
 */
package unnamed;

/** A visited page: weight is its visits, time the last one. */
public class HistoryEntry {
	public String title;
	public String url;
	public int type = 0;
	public int weight;
	public long time;
}
