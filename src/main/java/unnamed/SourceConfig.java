/*
 * Base of the suggestion sources: load fills data, and getData returns it, which is null until the
 * first load.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/** A source that loads its data for the given params. */
public abstract class SourceConfig<T> implements DataSource<T> {
	public String name;
	public String url;
	public ArrayList<T> data;

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ArrayList<T> getData() {
		return data;
	}

	public abstract void load(HashMap<String, Object> params);
}
