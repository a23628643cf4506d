/*
 * Search operations over the metadata store: a paged entity search with type counts and matching
 * filters, term aggregation, a raw paged fetch into a class the caller chooses, and lookup by a
 * key and value. Store failures reach the caller as StoreConnectionException.
 */
package com.pb.spectrum.discovery.metadatastore.managers;

import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.util.List;
import java.util.Map;

public interface SearchManager {

	public SearchResult executeQuery(String searchTerm, int recordStartIndex, int recordFetchCount, String filterListJson, String[] searchFields)
			throws StoreConnectionException;
	public Map<String, Long> getEntityAggregateTerms(String name, String searchTerm, String filterListJson) throws StoreConnectionException;
	public List fetchQueryResult(String searchQuery, int startIndex,	int recordCount, String filterListJson, Class entityClass, String[] searchFields) throws StoreConnectionException ;
	List executeQueryById(String key, Object value, Class entityClass) throws StoreConnectionException;
	
}
