package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: turns a stored filter into a {@link QFilter}, its rows joined with
 * and; no rows give null.
 */
public class FilterBuilder {

    private final FilterCondition condition;

    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
