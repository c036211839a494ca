/*
 * Implemented by SourceConfig, which fills getData through its load method.
 */
package unnamed;

import java.util.ArrayList;

/** A named source of suggestion data; getData is what its last load gave. */
public interface DataSource<T> {
	String getName();

	ArrayList<T> getData();
}
