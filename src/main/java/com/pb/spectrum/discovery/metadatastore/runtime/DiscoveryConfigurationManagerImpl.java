/*
 * Serves the configuration side of the remote provider by forwarding each call to one of two
 * injected collaborators. Dashboard and discovery-status requests go to the general configuration
 * manager. Recent searches, saved searches and related-table lookups go to the search-query
 * configuration manager. Both setters must run before any call, because neither field has a
 * default and a missing collaborator shows up as a NullPointerException. Search filter names are
 * built locally from an enum. Checked failures from the collaborators pass through to the caller,
 * except in the related-tables lookup, which swallows them.
 */
package com.pb.spectrum.discovery.metadatastore.runtime;

import com.pb.spectrum.discovery.common.configuration.SavedSearchQueryProperty;
import com.pb.spectrum.discovery.common.constants.DiscoveryEntities;
import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;
import com.pb.spectrum.discovery.metadatastore.managers.ConfigurationManager;
import com.pb.spectrum.discovery.metadatastore.managers.SearchQueryConfigurationManagerImpl;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.DashboardInfo;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Discovery Configuration Manager bean. Handles all configuration related requests from client. Implementation of {@link DiscoveryConfigurationProvider}
 */
public class DiscoveryConfigurationManagerImpl implements DiscoveryConfigurationProvider {
    /**
     * Injected through its setter; backs the dashboard and both discovery-status calls.
     */
    private ConfigurationManager configurationManager;
    /**
     * Injected through its setter; backs every recent-search, saved-search and related-table call.
     */
    private SearchQueryConfigurationManagerImpl searchQueryConfigurationManager;

    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public void setSearchQueryConfigurationManager(SearchQueryConfigurationManagerImpl searchQueryConfigurationManager) {
        this.searchQueryConfigurationManager = searchQueryConfigurationManager;
    }

    @Override
    public List<DashboardInfo> getDashboardInfo() throws DiscoveryConfigurationException {
        return this.configurationManager.getDashboardInfo();
    }

    @Override
    public SearchResult getDiscoveryStatus() throws DiscoveryConfigurationException {
        return this.configurationManager.getDiscoveryStatus();
    }

    @Override
    public SearchResult getDiscoveryStatus(String connectionEntityId) throws DiscoveryConfigurationException {
        return this.configurationManager.getDiscoveryStatus(connectionEntityId);
    }

    @Override
    public List<String> getSearchFilters() {
        // Lists every constant of the searchable-entities enum by its toString form, in
        // declaration order; a fresh list is built on each call, so callers may change it without
        // affecting later calls.
        List<String> entities = new ArrayList<String>();

        for (DiscoveryEntities.SEARCHABLE_ENTITIES_LIST searchableEntity : DiscoveryEntities.SEARCHABLE_ENTITIES_LIST.values()) {
            entities.add(searchableEntity.toString());
        }

        return entities;
    }

    /**
     * Returns an empty string.
     */
    public String getRecentActivities() {
        return "";
    }

    @Override
    public List<SavedSearchQueryProperty> getRecentSearchQueries() throws DiscoveryConfigurationException {
        return this.searchQueryConfigurationManager.getRecentSearchQueries();
    }

    @Override
    public void deleteRecentSearch(String searchTerm) throws DiscoveryConfigurationException {
        // Recent searches are addressed by their search term, while saved searches are addressed
        // by a query id.
        this.searchQueryConfigurationManager.deleteRecentSearchQuery(searchTerm);
    }

    @Override
    public List<SavedSearchQueryProperty> getSavedSearchQueries() throws DiscoveryConfigurationException {
        return this.searchQueryConfigurationManager.getAllSavedSearchQueries();
    }

    @Override
    public void saveSearchQuery(String queryId, String jsonQuery) throws DiscoveryConfigurationException {
        this.searchQueryConfigurationManager.persistSearchQuery(queryId, jsonQuery);
    }

    @Override
    public void deleteSavedSearch(String queryId) throws DiscoveryConfigurationException {
        this.searchQueryConfigurationManager.deleteSavedQuery(queryId);
    }

    @Override
    public Map<String, String> getRelatedTables(final String connectionName, final String tableId) {
        // Starts as null so that a failed lookup returns null instead of throwing; the REST layer
        // passes that null straight back to the client.
        Map<String, String> relatedTables = null;
        try {
            relatedTables =
                    this.searchQueryConfigurationManager.getRelatedTables(connectionName, tableId);
        } catch (DiscoveryConfigurationException e) {
            // Errors are ignored; null is returned
        }
        return relatedTables;
    }
}
