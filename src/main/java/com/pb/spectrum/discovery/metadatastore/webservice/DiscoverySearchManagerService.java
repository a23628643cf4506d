/*
 * Exposes the search and aggregate endpoints under /configuration/discovery by reading query
 * parameters, passing them to the injected search provider and mapping its exceptions to HTTP
 * responses. A missing search index is not treated as an error: a search returns an empty
 * SearchResult and an aggregation returns null. Any other store failure, and any decoding failure,
 * becomes a 500 with the exception as its cause. The provider must be set through its setter
 * before requests arrive.
 */
package com.pb.spectrum.discovery.metadatastore.webservice;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;
import com.pb.spectrum.discovery.metadatastore.runtime.DiscoverySearchProvider;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Discovery Search REST API service web bean.
 */
@Manager
@Path("/configuration/discovery")
@Produces("application/json")
public class DiscoverySearchManagerService {
    private DiscoverySearchProvider discoverySearchProvider;

    public void setDiscoverySearchProvider(DiscoverySearchProvider discoverySearchProvider) {
        this.discoverySearchProvider = discoverySearchProvider;
    }

    /**
     * Method to execute a search query in documents present in search datastore.
     * @param fields requested fields
     */
    @Path("/search")
    @GET
    public SearchResult findEntities(@QueryParam("searchTerm") String searchTerm,
                                     @QueryParam("recordStartIndex") int recordStartIndex,
                                     @QueryParam("recordFetchCount") int recordFetchCount,
                                     @QueryParam("filterList") String filterListJson,
                                     @QueryParam("recentSearchContextQuery") String recentSearchContextQuery,
                                     @DefaultValue("True") @QueryParam("saveRecentSearch") Boolean saveRecentSearch,
                                     @QueryParam("fields") String... fields) {
        // Absent recordStartIndex and recordFetchCount arrive as 0, which the provider treats as
        // start 0 with its default count of 10000. An absent saveRecentSearch becomes true from
        // its default value, so the term is recorded unless the client sends false.
        try {
            return this.discoverySearchProvider.findEntities(searchTerm, recordStartIndex, recordFetchCount, filterListJson, recentSearchContextQuery, saveRecentSearch, fields);
        } catch (StoreConnectionException e) {
            // Compares numeric error codes; only the index-not-found code yields an empty result,
            // so a missing index looks like a search with no hits.
            if (e.getErrorCode() == StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
                // Return empty result set when index is not found.
                return new SearchResult();
            } else {
                throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
            }
        } catch (UnsupportedEncodingException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            // Also catches runtime exceptions from the provider, so every failure other than a
            // missing index ends as a 500.
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Method to aggregate terms from document(s) that match a search query in search datastore
     */
    @Path("/aggregateTerm")
    @GET
    public Map<String, Long> findAggregateEntities(@QueryParam("aggregateTerm") String aggregateTerm,
                                                   @QueryParam("searchTerm") String searchTerm,
                                                   @QueryParam("filterList") String filterListJson) {
        try {
            return this.discoverySearchProvider.findAggregateEntities(aggregateTerm, searchTerm, filterListJson);
        } catch (StoreConnectionException e) {
            // Unlike the search endpoint, a missing index here gives null, which JAX-RS answers
            // with 204 No Content; runtime exceptions are not caught in this method and reach the
            // container.
            if (e.getErrorCode() == StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
                // Return null when index is not found.
                return null;
            } else {
                throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
            }
        } catch (UnsupportedEncodingException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

}
