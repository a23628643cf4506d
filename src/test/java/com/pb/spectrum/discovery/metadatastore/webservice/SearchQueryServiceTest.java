/*
 * Tests the search query web service over HTTP, covering recent searches, saved searches and the
 * tables related to a table. Before each test the store is emptied and then holds one table
 * entity, t1, in index sales, whose single foreign key points to Customers at t2. Searches run
 * through the /search endpoint, which records each term with its context query. The tests then
 * read and delete the lists through /searchQuery endpoints and check both the contents and the
 * status codes. One test wires the manager by hand to reach it without HTTP.
 */
package com.pb.spectrum.discovery.metadatastore.webservice;

import static com.pb.spectrum.discovery.metadatastore.TestServices.STORE;
import static com.pb.spectrum.discovery.metadatastore.TestServices.call;
import static com.pb.spectrum.discovery.metadatastore.TestServices.clear;
import static com.pb.spectrum.discovery.metadatastore.TestServices.entity;
import static com.pb.spectrum.discovery.metadatastore.TestServices.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;
import com.pb.spectrum.discovery.common.configuration.DiscoveryForeignKeyMetadata;
import com.pb.spectrum.discovery.common.configuration.TableProperty;
import com.pb.spectrum.discovery.metadatastore.TestServices;
import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;
import com.pb.spectrum.discovery.metadatastore.managers.SearchQueryConfigurationManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Recent searches, saved searches and related tables over HTTP.
 */
class SearchQueryServiceTest {

    @BeforeEach
    void persistTable() throws Exception {
        // Every test asserts exact list contents, so entries left over from an earlier test would
        // make them fail.
        clear();
        // a search saves its term only once it has run, on a store that holds the discovery index
        STORE.persistAndUpdateAlias("sales", Map.of("t1", entity("t1", "Orders", "Table", true, orders())));
    }

    @Test
    void recentSearchesListNewestFirstAndMoveARepeatedTermToTheTop() throws Exception {
        search("orders", "q1");
        search("cust", "q2");
        // ORDERS differs from orders only in case, so the list ends with one entry for it. That
        // entry keeps the first spelling and carries q3, the newest context query.
        search("ORDERS", "q3");

        JsonNode recent = get("/searchQuery/recentList");
        // The list is newest first: the repeated term moves above cust, which was searched after
        // the first orders.
        assertEquals(List.of("orders", "cust"), recent.findValuesAsText("savedSearchId"));
        assertEquals("q3", recent.get(0).get("savedSearch").asText());

        assertEquals(200, call("DELETE", "/searchQuery/deleteRecent/cust").statusCode());
        // The first delete removed cust, so the same delete now finds nothing and returns 404.
        assertEquals(404, call("DELETE", "/searchQuery/deleteRecent/cust").statusCode());
        assertEquals(List.of("orders"), get("/searchQuery/recentList").findValuesAsText("savedSearchId"));
    }

    @Test
    void recentSearchesKeepTheNewestTen() throws Exception {
        // The loop runs from 0 to 10, which is eleven searches. Only ten are kept, so term0, the
        // oldest, is dropped and term1 ends up at index 9.
        for (int i = 0; i <= 10; i++) {
            search("term" + i, "q");
        }

        List<String> recent = get("/searchQuery/recentList").findValuesAsText("savedSearchId");
        assertEquals(10, recent.size());
        assertEquals("term10", recent.get(0));
        assertEquals("term1", recent.get(9));
    }

    @Test
    void savedSearchesRefuseANameTakenInAnyCaseAndKeepTheRecentOnes() throws Exception {
        search("orders", "q1");
        // The JSON query travels as a path segment, so its braces, quotes and colon are
        // percent-encoded.
        String query = URLEncoder.encode("{\"searchTerm\":\"ord\"}", StandardCharsets.UTF_8);

        assertEquals(200, call("POST", "/searchQuery/save/Mine/" + query).statusCode());
        assertEquals(200, call("POST", "/searchQuery/save/Other/" + query).statusCode());
        // MINE matches Mine in every letter but case, so saving it is refused with 409.
        assertEquals(409, call("POST", "/searchQuery/save/MINE/" + query).statusCode());

        JsonNode saved = get("/searchQuery/savedList");
        // The saved list is also newest first, so Other, saved after Mine, comes first.
        assertEquals(List.of("Other", "Mine"), saved.findValuesAsText("savedSearchId"));
        assertEquals("{\"searchTerm\":\"ord\"}", saved.get(1).get("savedSearch").asText());
        // Saving a query leaves the recent list unchanged.
        assertEquals(List.of("orders"), get("/searchQuery/recentList").findValuesAsText("savedSearchId"));

        assertEquals(404, call("DELETE", "/searchQuery/deleteSaved/nope").statusCode());
        assertEquals(200, call("DELETE", "/searchQuery/deleteSaved/Mine").statusCode());
        assertEquals(List.of("Other"), get("/searchQuery/savedList").findValuesAsText("savedSearchId"));
    }

    @Test
    void anEmptySavedSearchNameIsRefused() throws Exception {
        // The manager is built and wired directly so that a zero-length name reaches
        // persistSearchQuery without any HTTP handling in between.
        StoreIndexQueryManagerImpl indexQueryManager = new StoreIndexQueryManagerImpl();
        indexQueryManager.setStoreConnectionFactory(TestServices.FACTORY);
        SearchQueryConfigurationManagerImpl manager = new SearchQueryConfigurationManagerImpl();
        manager.setStoreIndexQueryManager(indexQueryManager);
        manager.setStorePersistenceManager(STORE);

        // a name built at runtime, as one read from a request is
        assertThrows(DiscoveryConfigurationException.class, () -> manager.persistSearchQuery(new String(), "{}"));
    }

    @Test
    void relatedTablesFollowTheForeignKeys() throws Exception {
        // Maps the connection name Sales DB to the sales index, where t1 lives. The relatedTables
        // endpoint is called with that connection name.
        ConnectionIndexEntity connectionIndexEntity = new ConnectionIndexEntity();
        connectionIndexEntity.setConnectionNameIndexMap(Map.of("Sales DB", "sales"));
        STORE.persist("discovery_searchquery_index", "65bfde80-3606-4e81-befc-fcef0c6ce8fd", connectionIndexEntity);

        // %20 encodes the space in Sales DB. The answer maps each related table's name to its id,
        // taken from t1's foreign key.
        assertEquals("{\"Customers\":\"t2\"}", get("/searchQuery/relatedTables/Sales%20DB/t1").toString());
    }

    private static TableProperty orders() {
        TableProperty orders = new TableProperty();
        orders.setForeignKeys(List.of(new DiscoveryForeignKeyMetadata("Customers", "t2")));
        return orders;
    }

    private static void search(String term, String contextQuery) throws Exception {
        // The term and the context query are put into the query string without encoding, so
        // callers pass only URL-safe text.
        call("GET", "/search?searchTerm=" + term + "&recentSearchContextQuery=" + contextQuery);
    }
}
