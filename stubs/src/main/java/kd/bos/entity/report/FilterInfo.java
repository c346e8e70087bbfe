package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform: a report's filter, a list of named values.
 */
public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The last item of that name, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo found = null;
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                found = item;
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
