package com.pb.spectrum.discovery.common.Filter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * All of its criteria, which may be aggregates themselves, must hold.
 */
public class AggregateFilterCriteria extends FilterCriteria {
    private List<FilterCriteria> filterCriteriaList;

    public List<FilterCriteria> getFilterCriteriaList() {
        return filterCriteriaList;
    }

    public void setFilterCriteriaList(List<FilterCriteria> filterCriteriaList) {
        this.filterCriteriaList = filterCriteriaList;
    }

    /**
     * The criteria joined with AND in parentheses, e.g. (type:("Table") AND searchable:("true")).
     */
    @Override
    public String toString() {
        return filterCriteriaList.stream().map(FilterCriteria::toString)
                .collect(Collectors.joining(" AND ", "(", ")"));
    }
}
