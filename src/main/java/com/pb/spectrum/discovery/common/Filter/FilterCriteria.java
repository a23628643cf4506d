package com.pb.spectrum.discovery.common.Filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One criterion of a filter list. In JSON each criterion names its kind in "className".
 * toString() gives the criterion as Elasticsearch query_string text.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "className")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AggregateFilterCriteria.class, name = "aggregateFilter"),
        @JsonSubTypes.Type(value = SimpleFilterCriteria.class, name = "simpleFilter")})
public abstract class FilterCriteria {
}
