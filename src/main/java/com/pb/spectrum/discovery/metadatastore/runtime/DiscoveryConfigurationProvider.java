/*
 * Declares the configuration operations that the runtime exposes as a remote manager. The
 * annotation registers it under a bean name for synchronous point-to-point messaging to runtime
 * nodes. The REST configuration service calls through this interface and
 * DiscoveryConfigurationManagerImpl implements it, so any signature change must be made on both
 * sides. Most methods report failures as DiscoveryConfigurationException; getSearchFilters and
 * getRelatedTables declare no checked exception.
 */
package com.pb.spectrum.discovery.metadatastore.runtime;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.discovery.common.configuration.SavedSearchQueryProperty;
import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.DashboardInfo;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.util.List;
import java.util.Map;

/**
 * Discovery Configuration Manager interface to handle all configuration related requests from client
 */
@RemoteManager(beanName = "DiscoveryConfigurationManager", destinationType = MessageType.PointToPoint, nodeType = NodeFilter.Runtime, async = false)
public interface DiscoveryConfigurationProvider {
    List<DashboardInfo> getDashboardInfo() throws DiscoveryConfigurationException;

    SearchResult getDiscoveryStatus() throws DiscoveryConfigurationException;

    SearchResult getDiscoveryStatus(String connectionEntityId) throws DiscoveryConfigurationException;

    List<String> getSearchFilters();

    List<SavedSearchQueryProperty> getRecentSearchQueries() throws DiscoveryConfigurationException;

    void deleteRecentSearch(String searchTerm) throws DiscoveryConfigurationException;

    List<SavedSearchQueryProperty> getSavedSearchQueries() throws DiscoveryConfigurationException;

    void saveSearchQuery(String queryId, String jsonQuery) throws DiscoveryConfigurationException;

    void deleteSavedSearch(String queryId) throws DiscoveryConfigurationException;

    /**
     * Returns the tables related to the given table of a connection.
     */
    Map<String, String> getRelatedTables(String connectionName, String tableId);
}
