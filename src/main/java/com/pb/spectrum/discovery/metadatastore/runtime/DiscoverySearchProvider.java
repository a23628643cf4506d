/*
 * Declares the search operations that the runtime exposes as a synchronous point-to-point remote
 * manager on runtime nodes. DiscoverySearchManagerImpl implements it and the REST search service
 * calls it. Both operations let UnsupportedEncodingException and StoreConnectionException reach
 * the caller, which decides how a missing index is reported.
 */
package com.pb.spectrum.discovery.metadatastore.runtime;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Discovery Search Manager interface to handle all search and aggregate search requests from client
 */
@RemoteManager(beanName = "DiscoverySearchManager", destinationType = MessageType.PointToPoint, nodeType = NodeFilter.Runtime, async = false)
public interface DiscoverySearchProvider {

    /**
     * The fields parameter is an array here and varargs in the implementation, which Java treats
     * as the same signature.
     */
    SearchResult findEntities(String searchTerm, int recordStartIndex, int recordFetchCount, String filterListJson, String recentSearchContextQuery, Boolean saveRecentSearch, String[] fields) throws
            UnsupportedEncodingException, StoreConnectionException;

    Map<String, Long> findAggregateEntities(String aggregateTerm, String searchTerm, String filterListJson) throws
            UnsupportedEncodingException, StoreConnectionException;
}
