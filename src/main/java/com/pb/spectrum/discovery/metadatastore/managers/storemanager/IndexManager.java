/*
 * Looks up which index belongs to a connection name by reading one mapping document from the
 * "discovery_searchquery_index" index. getConnectionIndexEntity fetches that document by a fixed
 * _id through a StoreIndexQueryManagerImpl and returns the first hit, or null. getIndexName turns
 * a configuration failure or a missing entry into an empty string.
 */
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;

import java.util.List;

/**
 * Resolves the index that belongs to a connection.
 */
public class IndexManager {

    /**
     * Returns "" when the mapping can't be read, doesn't exist, or has no key for the connection,
     * so callers must handle an empty name rather than null.
     */
    public static String getIndexName(String connection, StoreIndexQueryManagerImpl iqm) {
        String indexName = "";
        ConnectionIndexEntity cIndexEntity = null;
        try {
            cIndexEntity = getConnectionIndexEntity(iqm);
        } catch (DiscoveryConfigurationException e) {
            // no mapping available, fall back to the empty index name
        }
        if (cIndexEntity != null && cIndexEntity.getConnectionNameIndexMap().containsKey(connection)) {
            indexName = cIndexEntity.getConnectionNameIndexMap().get(connection);
        }
        return indexName;
    }

    public static ConnectionIndexEntity getConnectionIndexEntity(StoreIndexQueryManagerImpl iqm) throws DiscoveryConfigurationException {
        List<ConnectionIndexEntity> queryList = null;
        try {
            queryList = iqm.executeQuery("discovery_searchquery_index", "_id", "65bfde80-3606-4e81-befc-fcef0c6ce8fd", ConnectionIndexEntity.class);
        } catch (StoreConnectionException e) {
            // a missing index simply means there is no mapping yet
            if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
                // An IndexNotFoundException is swallowed, leaving queryList null so the method
                // returns null. Any other store error is rethrown wrapped as
                // DiscoveryConfigurationException.
                throw new DiscoveryConfigurationException(e.getMessage(), e);
            }

        }
        ConnectionIndexEntity connectionIndexEntity = null;
        if (queryList != null && queryList.size() > 0) {
            // If the query matches more than one document, only the first is used.
            connectionIndexEntity = queryList.get(0);
        }
        return connectionIndexEntity;
    }
}
