/*
 * Maps REST endpoints under /configuration/discovery onto the injected configuration provider and
 * turns its checked failures into HTTP errors. Read operations return the provider's result as
 * JSON and turn any DiscoveryConfigurationException into a 500. The two delete operations report a
 * not-found error code as 404 and any other failure as 500 with a fixed message. Saving reports
 * every failure as 409. The provider must be set through its setter before any request is served.
 */
package com.pb.spectrum.discovery.metadatastore.webservice;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.discovery.common.configuration.SavedSearchQueryProperty;
import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.DashboardInfo;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;
import com.pb.spectrum.discovery.metadatastore.runtime.DiscoveryConfigurationProvider;

import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Discovery Configuration REST API service web bean.
 */
@Manager
@Path("/configuration/discovery")
@Produces("application/json")
public class DiscoveryConfigurationManagerService {
    /**
     * Injected through the setter; every endpoint delegates to it.
     */
    private DiscoveryConfigurationProvider discoveryConfigurationProvider;

    public void setDiscoveryConfigurationProvider(DiscoveryConfigurationProvider discoveryConfigurationProvider) {
        this.discoveryConfigurationProvider = discoveryConfigurationProvider;
    }

    @Path("/dashboardInfo")
    @GET
    public List<DashboardInfo> getDashboardInfo() {
        try {
            return this.discoveryConfigurationProvider.getDashboardInfo();
        } catch (DiscoveryConfigurationException e) {
            // The exception is kept as the cause of the 500 response.
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Path("/discoveryStatus")
    @GET
    public SearchResult getDiscoveryStatus() {
        try {
            return this.discoveryConfigurationProvider.getDiscoveryStatus();
        } catch (DiscoveryConfigurationException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Path("/discoveryStatus/{connectionEntityId}")
    @GET
    public SearchResult getDiscoveryStatus(@PathParam("connectionEntityId") String connectionEntityId) {
        try {
            return this.discoveryConfigurationProvider.getDiscoveryStatus(connectionEntityId);
        } catch (DiscoveryConfigurationException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Path("/searchFilters")
    @GET
    public List<String> getSearchFilters() {
        // Needs no error mapping, because the provider's method throws no checked exception.
        return this.discoveryConfigurationProvider.getSearchFilters();
    }

    /**
     * Returns an empty string.
     */
    public String getRecentActivities() {
        // Carries no path or HTTP-method annotation, so JAX-RS does not expose it as an endpoint.
        return "";
    }

    /**
     * Method to fetch recent search queries.
     */
    @Path("/searchQuery/recentList")
    @GET
    public List<SavedSearchQueryProperty> getRecentSearchQueries() {
        try {
            return this.discoveryConfigurationProvider.getRecentSearchQueries();
        } catch (DiscoveryConfigurationException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Method to delete a recent search query.
     */
    @Path("/searchQuery/deleteRecent/{searchTerm}")
    @DELETE
    public Response deleteRecentSearch(@PathParam("searchTerm") String searchTerm) {
        try {
            this.discoveryConfigurationProvider.deleteRecentSearch(searchTerm);
            return Response.ok().build();
        } catch (DiscoveryConfigurationException e) {
            // Compares numeric error codes, so only the NOT_FOUND code becomes a 404 and every
            // other code becomes a 500; the exception is not attached as a cause in either case.
            if (e.getErrorCode() == DiscoveryConfigurationException.ErrorCode.NOT_FOUND.getErrorCode()) {
                throw new WebApplicationException("Recent search requested for deletion was not found", Response.Status.NOT_FOUND);
            } else {
                throw new WebApplicationException("Error deleting recent search query", Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Method to fetch all saved searches
     */
    @Path("/searchQuery/savedList")
    @GET
    public List<SavedSearchQueryProperty> getSavedSearchQueries() {
        try {
            return this.discoveryConfigurationProvider.getSavedSearchQueries();
        } catch (DiscoveryConfigurationException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Method to save a search
     */
    @Path("/searchQuery/save/{queryId}/{jsonQuery}")
    @POST
    public Response saveSearchQuery(@PathParam("queryId") String queryId, @PathParam("jsonQuery") String jsonQuery) {
        try {
            // The id and the JSON query both arrive as path segments, so a client must encode the
            // JSON to fit inside a single segment.
            this.discoveryConfigurationProvider.saveSearchQuery(queryId, jsonQuery);
            return Response.ok().build();
        } catch (DiscoveryConfigurationException e) {
            // Every save failure is reported as 409 Conflict, whatever its error code.
            throw new WebApplicationException(e, Response.Status.CONFLICT);
        }
    }

    /**
     * Method to delete a saved query
     */
    @Path("/searchQuery/deleteSaved/{queryId}")
    @DELETE
    public Response deleteSavedSearch(@PathParam("queryId") String queryId) {
        try {
            this.discoveryConfigurationProvider.deleteSavedSearch(queryId);
            return Response.ok().build();
        } catch (DiscoveryConfigurationException e) {
            // Same mapping as for recent searches: the NOT_FOUND code gives 404, and any other
            // code gives 500 with a fixed message.
            if (e.getErrorCode() == DiscoveryConfigurationException.ErrorCode.NOT_FOUND.getErrorCode()) {
                throw new WebApplicationException("Saved query not found", Response.Status.NOT_FOUND);
            } else {
                throw new WebApplicationException("Error deleting saved query", Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Method to return the related tables
     */

    @Path("/searchQuery/relatedTables/{connectionName}/{tableId}")
    @GET
    public Map<String, String> getRelatedTables(
            @PathParam("connectionName") final String connectionName,
            @PathParam("tableId") final String tableId) {
        // A failed lookup reaches here as null from the provider, and JAX-RS answers a null return
        // with 204 No Content instead of an error status.
        return this.discoveryConfigurationProvider.getRelatedTables(connectionName, tableId);
    }
}
