package kd.bos.entity.report;

/**
 * Stand-in for the platform: the parameter of a report query.
 */
public class ReportQueryParam {

    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
