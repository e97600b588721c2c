package dordaNex;

import java.util.ArrayList;

/**
 * The named filters of the open file.
 */
class SavedFilterData {
	private ArrayList<Filter> filters = new ArrayList<Filter>();

	public int getNumFilters() {
		return filters.size();
	}
	public Filter getSavedFilterByIndex(int idx) {
		return filters.get(idx);
	}
	/** The saved filter of that name, or null. */
	public Filter getSavedFilterByName(String name) {
		for (Filter f : filters) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}
	public void addFilter(Filter f) {
		filters.add(f);
	}
	public void removeFilter(Filter f) {
		filters.remove(f);
	}
	public void clear() {
		filters.clear();
	}
}
