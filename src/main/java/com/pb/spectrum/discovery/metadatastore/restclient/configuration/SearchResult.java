/*
 * The answer of a search. entity is the requested page. aggregationCount counts the hits of the
 * whole search per type, with "All" as their sum. filtersList holds the filters of the selected
 * type. The service test reads these three names from the JSON, and it expects entity to be null
 * when the store has no discovery index.
 */
package com.pb.spectrum.discovery.metadatastore.restclient.configuration;

import com.pb.spectrum.discovery.common.EntityFilters;
import com.pb.spectrum.discovery.common.configuration.Entity;

import java.util.List;
import java.util.Map;

/**
 * A page of entities, the count of hits per entity type, and the filters offered for them.
 */
public class SearchResult {
    private List<Entity> entity;
    private Map<String, Long> aggregationCount;
    private List<EntityFilters> filtersList;

    public List<Entity> getEntity() {
        return entity;
    }

    public void setEntity(List<Entity> entity) {
        this.entity = entity;
    }

    public Map<String, Long> getAggregationCount() {
        return aggregationCount;
    }

    public void setAggregationCount(Map<String, Long> aggregationCount) {
        this.aggregationCount = aggregationCount;
    }

    public List<EntityFilters> getFiltersList() {
        return filtersList;
    }

    public void setFiltersList(List<EntityFilters> filtersList) {
        this.filtersList = filtersList;
    }
}
