/*
 * Runs entity searches and term aggregations for the remote search provider. In each request a
 * null search term becomes an empty string, and the term and filter list are URL-decoded as UTF-8
 * before they go to the injected search manager. A full search also clamps its paging values.
 * After the query returns, it may record the term as a recent search through the search-query
 * configuration manager. Both collaborators are set through setters and must be in place before a
 * call.
 */
package com.pb.spectrum.discovery.metadatastore.runtime;

import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;
import com.pb.spectrum.discovery.metadatastore.managers.SearchManager;
import com.pb.spectrum.discovery.metadatastore.managers.SearchQueryConfigurationManagerImpl;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Discovery Search Manager bean. Handles all search related requests from client. Implementation of {@link DiscoverySearchProvider}
 */
public class DiscoverySearchManagerImpl implements DiscoverySearchProvider {
    private SearchManager searchManager;
    private SearchQueryConfigurationManagerImpl searchQueryConfigurationManager;

    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    public void setSearchQueryConfigurationManager(SearchQueryConfigurationManagerImpl searchQueryConfigurationManager) {
        this.searchQueryConfigurationManager = searchQueryConfigurationManager;
    }

    @Override
    public SearchResult findEntities(String searchTerm, int recordStartIndex, int recordFetchCount, String filterListJson, String recentSearchContextQuery, Boolean saveRecentSearch, String... fields) throws

            UnsupportedEncodingException, StoreConnectionException {
        // A negative start index falls back to 0 and a non-positive fetch count falls back to
        // 10000; for example, start -5 with count 0 becomes start 0 with count 10000.
        int startIndex = (recordStartIndex >= 0) ? recordStartIndex : 0;
        int recordCount = (recordFetchCount > 0) ? recordFetchCount : 10000;
        // Null is replaced before decoding, so the search manager always receives a string term.
        if (searchTerm == null) {
            searchTerm = "";
        }

        // Decode search string from UI
        searchTerm = decodeString(searchTerm);
        // The filter list may stay null, since decodeString passes null through unchanged.
        filterListJson = decodeString(filterListJson);

        SearchResult searchResult = this.searchManager.executeQuery(searchTerm, startIndex, recordCount, filterListJson, fields);

        // Save the recent search query
        if (saveRecentSearch) {
            // Reached only after executeQuery returned, so a failed query never records a recent
            // search, and a failure to record one never hides the search result.
            try {
                // Empty terms are never recorded, so a search with no term leaves the recent list
                // unchanged.
                if (searchTerm != null && !searchTerm.isEmpty()) {
                    this.searchQueryConfigurationManager.saveRecentSearchQuery(searchTerm, recentSearchContextQuery);
                }
            } catch (DiscoveryConfigurationException e) {
                // Failure to save the recent search is ignored
            }
        }

        return searchResult;
    }

    @Override
    public Map<String, Long> findAggregateEntities(String aggregateTerm, String searchTerm, String filterListJson) throws

            UnsupportedEncodingException, StoreConnectionException {
        if (searchTerm == null) {
            searchTerm = "";
        }

        // Decode search string from UI
        searchTerm = decodeString(searchTerm);
        filterListJson = decodeString(filterListJson);

        return this.searchManager.getEntityAggregateTerms(aggregateTerm, searchTerm, filterListJson);
    }

    /**
     * Applies URL decoding with UTF-8, so '+' becomes a space and percent escapes become
     * characters; for example, 'a%20b+c' becomes 'a b c'.
     */
    private String decodeString(String encodedString) throws UnsupportedEncodingException {
        return (encodedString != null) ? URLDecoder.decode(encodedString, "UTF-8") : encodedString;
    }
}
