/*
 * Declares writes, deletes and updates against a named store index, each of which can fail with
 * StoreConnectionException.
 */
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.List;
import java.util.Map;

/**
 * Persists, updates and deletes entities in the store.
 */
public interface StorePersistenceManager<T> {


    public void persistAndUpdateAlias(String index, T entity) throws StoreConnectionException;

    public void persistAndUpdateAlias(String index, Map<String, T> idEntityMap) throws StoreConnectionException;

    public void persist(String index, T entity) throws StoreConnectionException;

    public void persist(String index, String id, T entity) throws StoreConnectionException;

    public void persist(String index, Map<String, T> idEntityMap) throws StoreConnectionException;

    /**
     * In the implementation shown, this overload drops the whole index, while the overload taking
     * a list removes only the listed entries.
     */
    public void delete(String index) throws StoreConnectionException;

    public void delete(String index, List<String> entityList) throws StoreConnectionException;

    /**
     * The overload with key and value changes one field, whereas this one applies a JSON value to
     * the entity.
     */
    public void updateEntity(String index, String entityId, String valueAsJson) throws StoreConnectionException;

    public void updateEntity(String index, String entityId, String key, Object value) throws StoreConnectionException;


}
