/*
 * Callbacks that a source load reports before and after it runs, on the loading thread.
 */
package unnamed;

public interface SourceListener {
	void onLoadStart(DataSource<?> source);

	void onLoadFinished(DataSource<?> source);
}
