/*
 * Calls the search and configuration endpoints over HTTP, against data written before each test:
 * two indexes behind the alias, plus the map from connection id to index in
 * discovery_searchquery_index. The tests cover paging and its limit, matching in any case, counts
 * per type, the filters of the selected type, the answers on an empty store, term aggregation, the
 * dashboard and discovery status. A search adds its term to the recent list, which the first test
 * reads back.
 */
package com.pb.spectrum.discovery.metadatastore.webservice;

import static com.pb.spectrum.discovery.metadatastore.TestServices.STORE;
import static com.pb.spectrum.discovery.metadatastore.TestServices.call;
import static com.pb.spectrum.discovery.metadatastore.TestServices.clear;
import static com.pb.spectrum.discovery.metadatastore.TestServices.entity;
import static com.pb.spectrum.discovery.metadatastore.TestServices.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The search and configuration endpoints over HTTP, on entities of two connections: "sales" with
 * an unsearchable connection, two tables and a column, and "hr" with a searchable connection.
 */
class DiscoverySearchServiceTest {
    /**
     * A filter list with one simple criterion, type equal to Column, URL-encoded so that it can
     * travel in the query string.
     */
    private static final String COLUMN_FILTER = URLEncoder.encode("{\"className\":\"aggregateFilter\",\"filterCriteriaList\":["
            + "{\"className\":\"simpleFilter\",\"primaryOperand\":{\"name\":\"type\"},"
            + "\"secondaryOperand\":{\"values\":[\"Column\"]},\"operator\":\"EQ\"}]}", StandardCharsets.UTF_8);

    @BeforeEach
    void persistEntities() throws Exception {
        clear();
        // The sales index holds four entities: the unsearchable connection c1, the tables t1 and
        // t2, and the column k1 tagged pii.
        STORE.persistAndUpdateAlias("sales", Map.of(
                "c1", entity("c1", "Sales DB", "Connection", false, null),
                "t1", entity("t1", "Orders", "Table", true, null),
                "t2", entity("t2", "Customers", "Table", true, null),
                "k1", entity("k1", "order_id", "Column", true, Map.of("tags", List.of("pii")))));
        STORE.persistAndUpdateAlias("hr", entity("c2", "HR", "Connection", true, null));
        ConnectionIndexEntity connectionIndexEntity = new ConnectionIndexEntity();
        // The map sends c1 to sales and c2 to hr; discoveryStatus/c1 uses it to find the sales
        // index.
        connectionIndexEntity.setConnectionNameIndexMap(Map.of("c1", "sales", "c2", "hr"));
        // Written with plain persist under the fixed id that ConnectionIndexEntity documents, so
        // it is not behind the alias.
        STORE.persist("discovery_searchquery_index", "65bfde80-3606-4e81-befc-fcef0c6ce8fd", connectionIndexEntity);
    }

    @Test
    void searchPagesMatchesInAnyCaseAndCountsThemPerType() throws Exception {
        // ORD matches both Orders and order_id whatever their case, and recordFetchCount=1 keeps
        // only one of them on the page.
        JsonNode result = get("/search?searchTerm=ORD&recordFetchCount=1&fields=name");

        assertEquals(1, result.get("entity").size());
        assertTrue(result.get("entity").get(0).get("name").asText().toLowerCase().contains("ord"));
        // The counts cover every match, not just the page: one Table and one Column, so All is 2,
        // and Connection shows 0.
        assertEquals(Map.of("Connection", 0, "Table", 1, "Column", 1, "All", 2), counts(result.get("aggregationCount")));
        // With no type filter the filters offered are those of All, whose first field is type.
        assertEquals("type", result.get("filtersList").get(0).get("fieldName").asText());
        assertEquals("ORD", get("/searchQuery/recentList").get(0).get("savedSearchId").asText());
    }

    @Test
    void typeFilterSelectsEntitiesAndTheirFilters() throws Exception {
        // Filtering on type Column narrows the hits to order_id and switches the offered filters
        // to those of Column: name, then properties.tags.
        JsonNode result = get("/search?searchTerm=ord&filterList=" + COLUMN_FILTER);

        assertEquals(1, result.get("entity").size());
        assertEquals("order_id", result.get("entity").get(0).get("name").asText());
        assertEquals(List.of("name", "properties.tags"), result.get("filtersList").findValuesAsText("fieldName"));
    }

    @Test
    void pagingStopsAt10000() throws Exception {
        // A start index beyond 10000 is refused with a 500.
        assertEquals(500, call("GET", "/search?recordStartIndex=10001").statusCode());
        // from 9999 with 5 records is trimmed to one record, past all hits: an empty page
        JsonNode result = get("/search?recordStartIndex=9999&recordFetchCount=5");
        assertEquals(0, result.get("entity").size());
        // The counts still cover all four searchable entities, because the page does not limit
        // them.
        assertEquals(4, result.get("aggregationCount").get("All").asInt());
    }

    @Test
    void malformedFilterListAnswers500() throws Exception {
        // %7B decodes to "{", so the filter list arrives as "{bad", which cannot be read as JSON,
        // and the service answers 500.
        assertEquals(500, call("GET", "/search?filterList=%7Bbad").statusCode());
    }

    @Test
    void storeWithoutDiscoveryIndexAnswersEmpty() throws Exception {
        clear();
        // After clear no index exists: search and discovery status answer with a null entity list,
        // and the dashboard with a count of 0.
        assertTrue(get("/search?searchTerm=ord").get("entity").isNull());
        assertEquals(0, get("/dashboardInfo").get(0).get("properties").get("discoveredCount").asInt());
        assertTrue(get("/discoveryStatus").get("entity").isNull());
    }

    @Test
    void aggregateTermCountsValuesOfMatchingEntities() throws Exception {
        // Counts the values of the named field among the entities that match ORD: Orders once and
        // order_id once.
        assertEquals(Map.of("Orders", 1, "order_id", 1), counts(get("/aggregateTerm?aggregateTerm=name&searchTerm=ORD")));
        // With no search term, the tag values of all searchable entities are counted; only k1 has
        // a tag.
        assertEquals(Map.of("pii", 1), counts(get("/aggregateTerm?aggregateTerm=properties.tags")));
        // a field in neither filter list is aggregated as named
        assertEquals(Map.of("true", 4), counts(get("/aggregateTerm?aggregateTerm=searchable")));
    }

    @Test
    void dashboardCountsSearchableEntitiesPerType() throws Exception {
        // One entry per searchable type, in enum order.
        JsonNode dashboard = get("/dashboardInfo");

        assertEquals(List.of("Connection", "Table", "Column"), dashboard.findValuesAsText("type"));
        // Only searchable entities are counted: of the two connections only c2, then both tables
        // and the one column.
        assertEquals(List.of("1", "2", "1"), dashboard.findValuesAsText("discoveredCount"));
    }

    @Test
    void discoveryStatusListsUnsearchableConnections() throws Exception {
        // Only connections whose searchable flag is false are listed, so c1 appears and c2 does
        // not.
        JsonNode entities = get("/discoveryStatus").get("entity");

        assertEquals(1, entities.size());
        assertEquals("c1", entities.get(0).get("id").asText());
    }

    @Test
    void discoveryStatusOfConnectionCountsItsOwnIndex() throws Exception {
        // c1 is looked up in the sales index through the connection map.
        JsonNode result = get("/discoveryStatus/c1");

        assertEquals("Sales DB", result.get("entity").get(0).get("name").asText());
        // The counts come from the sales index alone: two tables, one column, and 0 for
        // Connection.
        assertEquals(Map.of("Connection", 0, "Table", 2, "Column", 1), counts(result.get("aggregationCount")));
    }

    @Test
    void searchFiltersOfferAllAndEachType() throws Exception {
        // The choices are the names of SEARCHABLE_ENTITIES_LIST in declaration order, as a JSON
        // array.
        assertEquals("[\"All\",\"Connection\",\"Table\",\"Column\"]", get("/searchFilters").toString());
    }

    private static Map<String, Integer> counts(JsonNode node) {
        // Turns a JSON object of counts into a map of integers, so it can be compared with Map.of
        // whatever the key order.
        Map<String, Integer> counts = new HashMap<>();
        node.fields().forEachRemaining(field -> counts.put(field.getKey(), field.getValue().asInt()));
        return counts;
    }
}
