/*
 * Implements StorePersistenceManager by asking the injected factory for a new StoreConnection on
 * every call. Each connection names the target index and an alias: "discovery" for the
 * alias-updating writes, list deletes and updates, and null otherwise. setStoreConnectionFactory
 * must be called before any operation. Writes connect, persist and flush, then close. Most writes
 * then also call refreshIndex on the closed connection.
 */
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnection;
import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnectionFactory;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.List;
import java.util.Map;

/**
 * Store persistence manager working on index connections.
 */
public class StorePersistenceManagerImpl<T> implements StorePersistenceManager<T> {

    /**
     * Stays null until setStoreConnectionFactory runs. Every method dereferences it, so calling an
     * operation earlier throws NullPointerException.
     */
    private StoreConnectionFactory storeConnectionFactory;

    public void setStoreConnectionFactory(StoreConnectionFactory storeConnectionFactory) {
        this.storeConnectionFactory = storeConnectionFactory;
    }

    /**
     * Uses the alias name "discovery", the same one StoreAliasQueryManagerImpl queries through.
     * The map overload below follows the same steps for a batch.
     */
    @Override
    public void persistAndUpdateAlias(String index, T entity) throws StoreConnectionException {
        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, "discovery");
        storeIndexConnection.connect();
        storeIndexConnection.persist(entity);
        storeIndexConnection.flush();
        // refreshIndex is invoked after close, so the connection object is used again once closed.
        storeIndexConnection.close();
        storeIndexConnection.refreshIndex();
    }

    @Override
    public void persistAndUpdateAlias(String index, Map<String, T> idEntityMap) throws StoreConnectionException {
        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, "discovery");
        storeIndexConnection.connect();

        storeIndexConnection.persist(idEntityMap);
        storeIndexConnection.flush();
        storeIndexConnection.close();
        storeIndexConnection.refreshIndex();

    }

    /**
     * Same steps as persistAndUpdateAlias, but with a null alias, so the index is written without
     * naming "discovery".
     */
    @Override
    public void persist(String index, T entity) throws StoreConnectionException {
        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, null);
        storeIndexConnection.connect();
        storeIndexConnection.persist(entity);
        storeIndexConnection.flush();
        storeIndexConnection.close();
        storeIndexConnection.refreshIndex();

    }

    @Override
    public void persist(String index, String id, T entity) throws StoreConnectionException {
        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, null);
        storeIndexConnection.connect();
        storeIndexConnection.persist(id, entity);
        storeIndexConnection.flush();
        storeIndexConnection.close();
        storeIndexConnection.refreshIndex();

    }

    /**
     * Unlike the other persist overloads, this batch write stops at close and never calls
     * refreshIndex.
     */
    @Override
    public void persist(String index, Map<String, T> idEntityMap) throws StoreConnectionException {
        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, null);
        storeIndexConnection.connect();
        storeIndexConnection.persist(idEntityMap);
        storeIndexConnection.flush();
        storeIndexConnection.close();

    }


    /**
     * Drops the entire index. The connection is opened here but never closed.
     */
    @Override
    public void delete(String index) throws StoreConnectionException {

        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, null);
        storeIndexConnection.connect();
        storeIndexConnection.deleteIndex();
    }

    /**
     * Removes only the given entries and then refreshes. The connection is opened with the
     * "discovery" alias and is not closed.
     */
    @Override
    public void delete(String index, List<String> entityList) throws StoreConnectionException {

        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, "discovery");
        storeIndexConnection.connect();
        storeIndexConnection.deleteEntityList(entityList);
        storeIndexConnection.refreshIndex();

    }

    /**
     * The index is refreshed both before and after the update. Neither update overload closes its
     * connection.
     */
    @Override
    public void updateEntity(String index, String entityId, String valueAsJson) throws StoreConnectionException {
        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, "discovery");
        storeIndexConnection.connect();
        storeIndexConnection.refreshIndex();
        storeIndexConnection.updateEntity(entityId, valueAsJson);
        storeIndexConnection.refreshIndex();
    }

    /**
     * Sets a single key to the given value on the entity, instead of applying a JSON document.
     */
    @Override
    public void updateEntity(String index, String entityId, String key, Object value) throws StoreConnectionException {
        StoreConnection storeIndexConnection = storeConnectionFactory.getConnectionOnIndex(index, "discovery");
        storeIndexConnection.connect();
        storeIndexConnection.refreshIndex();
        storeIndexConnection.updateEntity(entityId, key, value);
        storeIndexConnection.refreshIndex();
    }

}
