/*
 * Exercises the store managers against the shared embedded node. Before each test every index is
 * cleared; the test then writes through TestServices.STORE and reads back either through an index
 * query manager or, over the alias, through the search manager. Entities written with persist are
 * refreshed by hand before they are read, while those written with persistAndUpdateAlias are read
 * back without a refresh. The last test points a connection at a port where nothing listens and
 * expects every write form to throw.
 */
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import static com.pb.spectrum.discovery.metadatastore.TestServices.FACTORY;
import static com.pb.spectrum.discovery.metadatastore.TestServices.STORE;
import static com.pb.spectrum.discovery.metadatastore.TestServices.clear;
import static com.pb.spectrum.discovery.metadatastore.TestServices.entity;
import static com.pb.spectrum.discovery.metadatastore.TestServices.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.metadatastore.DiscoveryServer;
import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnection;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.SearchManagerImpl;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The store's public calls, on the classes joined as the start joins them.
 */
class StoreApiTest {
    /**
     * JUnit Jupiter makes a new test instance for each test, so these managers are new each time,
     * and joinManagers wires them before the test body runs.
     */
    private final StoreIndexQueryManagerImpl<Entity> indexQueryManager = new StoreIndexQueryManagerImpl<>();
    private final SearchManagerImpl searchManager = new SearchManagerImpl();

    @BeforeEach
    void joinManagers() throws Exception {
        // Clearing first keeps entities left by earlier tests, in this class or in others on the
        // same node, out of the results below.
        clear();
        indexQueryManager.setStoreConnectionFactory(FACTORY);
        StoreAliasQueryManagerImpl aliasQueryManager = new StoreAliasQueryManagerImpl();
        aliasQueryManager.setStoreConnectionFactory(FACTORY);
        searchManager.setStoreAliasQueryManager(aliasQueryManager);
    }

    @Test
    void persistWritesToTheIndexAndOnlyTheAliasVariantsToTheAlias() throws Exception {
        STORE.persist("plain", entity("e1", "Alpha", "Table", true, null));
        STORE.persist("plain", "e2", entity("e2", "Beta", "Table", true, null));
        STORE.persist("plain", Map.of("e3", entity("e3", "Gamma", "Table", true, null)));
        // Only the persist writes get a refresh here; without it the query below might not yet see
        // Alpha, Beta and Gamma.
        FACTORY.getConnectionOnIndex("plain", null).refreshIndex();
        STORE.persistAndUpdateAlias("aliased", entity("e4", "Delta", "Table", true, null));
        STORE.persistAndUpdateAlias("aliased", Map.of("e5", entity("e5", "Epsilon", "Table", true, null)));

        // An empty term returns all three plain entities; names() sorts them, so the order in
        // which they were written does not matter.
        assertEquals(List.of("Alpha", "Beta", "Gamma"), names(indexQueryManager.executeQuery("plain", "", 0, 10, null, Entity.class, null)));
        assertEquals("Gamma", indexQueryManager.executeQueryById("plain", "e3", Entity.class).getName());
        // The search manager reads over the alias. Delta and Epsilon were written with alias
        // updates, while the three entities written with persist alone do not appear.
        assertEquals(List.of("Delta", "Epsilon"), names(searchManager.fetchQueryResult("", 0, 10, null, Entity.class, null)));
    }

    @Test
    void updatesSetNestedAndMergedKeys() throws Exception {
        // properties start as the map {size=1}; with no "@type" key, Entity reads them back as a
        // plain map.
        STORE.persistAndUpdateAlias("tables", Map.of("t1", entity("t1", "Orders", "Table", true, Map.of("size", 1))));

        // The first updateEntity takes a JSON fragment of top-level fields; the second sets one
        // dotted path, properties.owner, inside properties.
        STORE.updateEntity("tables", "t1", "{\"type\":\"View\"}");
        STORE.updateEntity("tables", "t1", "properties.owner", "ann");
        StoreConnection connection = FACTORY.getConnectionOnIndex("tables", null);
        // The connection's own updateEntity takes a map of dotted paths and changes three keys in
        // one call; the refresh after it makes every update visible to the read below.
        connection.updateEntity("t1", Map.of("properties.tags", List.of("pii"), "properties.size", 2, "name", "Orders2"));
        connection.refreshIndex();

        Entity table = indexQueryManager.executeQueryById("tables", "t1", Entity.class);
        assertEquals(List.of("Orders2", "View"), List.of(table.getName(), table.getType()));
        // size goes from 1 to 2 while owner and tags are added and no key is lost; Map.equals
        // ignores key order.
        assertEquals(Map.of("size", 2, "owner", "ann", "tags", List.of("pii")), table.getProperties());
    }

    @Test
    void deleteRemovesTheListedEntitiesOrTheIndex() throws Exception {
        STORE.persistAndUpdateAlias("doomed", Map.of("a", entity("a", "A", "Table", true, null), "b", entity("b", "B", "Table", true, null)));

        // Deleting by id list removes "a" and leaves "b", and the query reads that back with no
        // refresh in between.
        STORE.delete("doomed", List.of("a"));
        assertEquals(List.of("B"), names(indexQueryManager.executeQuery("doomed", "", 0, 10, null, Entity.class, null)));

        // Deleting with no id list drops the whole index, so the next query throws with the
        // IndexNotFoundException code rather than returning an empty list.
        STORE.delete("doomed");
        StoreConnectionException missing = assertThrows(StoreConnectionException.class,
                () -> indexQueryManager.executeQuery("doomed", "", 0, 10, null, Entity.class, null));
        assertEquals(StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode(), missing.getErrorCode());
    }

    @Test
    void lookupsFindPagesValuesIdsAndRanges() throws Exception {
        Map<String, Entity> items = new TreeMap<>();
        // Six Column entities, s1 to s6, each with properties.size equal to its number; the
        // TreeMap keeps the ids sorted.
        for (int size = 1; size <= 6; size++) {
            items.put("s" + size, entity("s" + size, "Item " + size, "Column", true, Map.of("size", size)));
        }
        STORE.persistAndUpdateAlias("items", items);

        // The upper-case term ITEM matches all six names. Starting at 4 with room for 10 leaves
        // only the hits at positions 4 and 5, so the page holds 2.
        assertEquals(2, indexQueryManager.executeQuery("items", "ITEM", 4, 10, null, Entity.class, null).size());
        // This form of executeQuery matches the field "name" against "Item 3" and finds only that
        // entity.
        assertEquals(List.of("Item 3"), names(indexQueryManager.executeQuery("items", "name", "Item 3", Entity.class)));
        assertEquals("Item 4", indexQueryManager.executeQueryById("items", "s4", Entity.class).getName());
        // The range 1 to 5 includes both ends, so sizes 1 through 5 match and size 6 does not.
        assertEquals(List.of("Item 1", "Item 2", "Item 3", "Item 4", "Item 5"),
                names(indexQueryManager.executeQueryOnRange("items", "properties.size", 1, 5, Entity.class)));
        // A range with no hits gives null, not an empty list.
        assertNull(indexQueryManager.executeQueryOnRange("items", "properties.size", 7, 9, Entity.class));
        // The search manager looks up the "id" field over the alias and returns the hits as a
        // list.
        assertEquals(List.of("Item 2"), names(searchManager.executeQueryById("id", "s2", Entity.class)));
    }

    @Test
    void writesToAStoreThatCannotBeReachedThrow() throws Exception {
        // freePort has already closed its socket, so nothing listens on that port and every call
        // fails to connect.
        StoreConnection connection = DiscoveryServer.connect("http://127.0.0.1:" + freePort()).getConnectionOnIndex("gone", null);
        Entity entity = entity("g", "G", "Table", true, null);

        // Each of the four write forms reports the failed connection as a
        // StoreConnectionException.
        assertThrows(StoreConnectionException.class, () -> connection.persist(entity));
        assertThrows(StoreConnectionException.class, () -> connection.persist("g", entity));
        assertThrows(StoreConnectionException.class, () -> connection.update("g", entity));
        assertThrows(StoreConnectionException.class, () -> connection.deleteEntityList(List.of("g")));
    }

    private static List<String> names(List<?> entities) {
        // Casts each hit to Entity and sorts the names, so the assertions do not depend on hit
        // order.
        return entities.stream().map(entity -> ((Entity) entity).getName()).sorted().collect(Collectors.toList());
    }
}
