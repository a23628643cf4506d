/*
 * Serves searches through one injected alias query manager, which setStoreAliasQueryManager must
 * supply first. executeQuery puts three things into a SearchResult: the page of entities, per-type
 * bucket counts plus an All total, and the filter set chosen by the type named in the filter JSON.
 * The other methods pass straight through to the alias manager.
 */
package com.pb.spectrum.discovery.metadatastore.managers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.discovery.common.EntityFilters;
import com.pb.spectrum.discovery.common.Filter.AggregateFilterCriteria;
import com.pb.spectrum.discovery.common.Filter.FilterCriteria;
import com.pb.spectrum.discovery.common.Filter.SimpleFilterCriteria;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.constants.DiscoveryEntities;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreAliasQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SearchManagerImpl implements SearchManager {

	private StoreAliasQueryManagerImpl storeAliasQueryManager;

	public void setStoreAliasQueryManager(
			StoreAliasQueryManagerImpl storeAliasQueryManager) {
		this.storeAliasQueryManager = storeAliasQueryManager;
	}

	/**
	 * Runs the page query and the count query with the same search term and filters. If the filter
	 * JSON names type values, the first one picks the filters, so type [Connection] gives
	 * EntityFilters.getFilters("Connection"). With no type filter, or with JSON that does not
	 * parse, All is used.
	 */
	@Override
	public SearchResult executeQuery(String searchTerm, int recordStartIndex,
			int recordFetchCount, String filterListJson, String[] searchFields)
			throws StoreConnectionException {
		SearchResult searchResult = new SearchResult();
		List<Entity> entities = storeAliasQueryManager.executeQuery(searchTerm,
				recordStartIndex, recordFetchCount, filterListJson,
				Entity.class, searchFields);
		searchResult.setEntity(entities);
		Map<String, Long> entityCount = getEntityAggregateCount(searchTerm, filterListJson, DiscoveryEntities.getSearchableEntity(), true);
		searchResult.setAggregationCount(entityCount);
		List<String> typeFieldValue = getFieldValueFromJson(filterListJson, "type");
		String value = typeFieldValue == null ? DiscoveryEntities.SEARCHABLE_ENTITIES_LIST.All
				.toString() : typeFieldValue.get(0);
		searchResult.setFiltersList(EntityFilters.getFilters(value));
		return searchResult;
	}

	/**
	 * Returns the values of the first top-level SimpleFilterCriteria whose primary operand name
	 * equals fieldName. Only the outer list of the AggregateFilterCriteria is scanned, so criteria
	 * nested inside another aggregate are not found. Null, empty or unparsable JSON, and a missing
	 * field, all give null.
	 */
	private List<String> getFieldValueFromJson(String jsonString,
			String fieldName) {
		if (jsonString != null && !jsonString.isEmpty()) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				AggregateFilterCriteria aggregateFilterCriteria = mapper.readValue(jsonString,
						AggregateFilterCriteria.class);
				for (FilterCriteria filterCriteria : aggregateFilterCriteria
						.getFilterCriteriaList()) {
					if (filterCriteria instanceof SimpleFilterCriteria) {
						SimpleFilterCriteria simpleFilterCriteria = (SimpleFilterCriteria) filterCriteria;
						if (simpleFilterCriteria.getPrimaryOperand().getName()
								.equals(fieldName)) {
							return simpleFilterCriteria.getSecondaryOperand()
									.getValues();
						}
					}
				}
				return null;
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * When asked, adds the sum of all buckets under the All key, so buckets A=3 and B=7 give
	 * All=10. A null map from the store is returned as it is.
	 */
	private Map<String, Long> getEntityAggregateCount(String searchTerm, String filterListJson, List<String> entities, boolean calculateEntityTotalCount) throws StoreConnectionException{
		Map<String, Long> entityCount = storeAliasQueryManager.executeAggregateBucketCount(searchTerm, filterListJson, entities);
		if(entityCount!=null && calculateEntityTotalCount){
			Long totalCount = 0L;
			for(String key: entityCount.keySet()){
				totalCount = totalCount+entityCount.get(key);
			}
			entityCount.put(DiscoveryEntities.SEARCHABLE_ENTITIES_LIST.All.toString(), totalCount);
		}
		return entityCount;
	}

	@Override
	public Map<String, Long> getEntityAggregateTerms(String name, String searchTerm, String filterListJson) throws StoreConnectionException{
		return storeAliasQueryManager.executeAggregateTerms(name, searchTerm, filterListJson);
	}

	@Override
	public List fetchQueryResult(String searchQuery, int startIndex,
			int recordCount, String filterListJson,	Class entityClass, String[] searchFields) throws StoreConnectionException {
		return storeAliasQueryManager.executeQuery(searchQuery, startIndex, recordCount, filterListJson, entityClass, searchFields);
	}

	@Override
	public List executeQueryById(String key, Object value, Class entityClass) throws StoreConnectionException{
		return storeAliasQueryManager.executeQuery(key, value, entityClass);
	}
}
