package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnection;
import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnectionFactory;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.List;
import java.util.Map;

/**
 * Query manager working on a single index.
 */
public class StoreIndexQueryManagerImpl<T> {

    /**
     * No connection is kept. Each call gets a fresh connection for the requested index from the
     * factory.
     */
    private StoreConnectionFactory storeConnectionFactory;

    public void setStoreConnectionFactory(StoreConnectionFactory storeConnectionFactory) throws StoreConnectionException {
        this.storeConnectionFactory = storeConnectionFactory;
    }

    /**
     * The null second argument requests the index connection without an alias.
     */
    private StoreConnection createConnection(String index) throws StoreConnectionException {
        return storeConnectionFactory.getConnectionOnIndex(index, null);
    }

    /**
     * Interface to search the index. Can search in multiple fields and return multiple features, if filters are met.
     *
     * @param index
     * @param searchQuery
     * @param startIndex
     * @param recordCount
     * @param filters
     * @param entityClass
     * @param fields
     * @return
     * @throws StoreConnectionException
     */
    public List<T> executeQuery(String index, String searchQuery, int startIndex, int recordCount, String filters, Class entityClass, String[] fields) throws StoreConnectionException {

        // The connection is closed in the finally block even when the query throws. The exception
        // reaches the caller unchanged.
        StoreConnection storeIndexConnection = createConnection(index);
        List<T> entityList;
        try {
            entityList = storeIndexConnection.executeQuery(searchQuery, startIndex, recordCount, filters, entityClass, fields);
        } finally {
            storeIndexConnection.close();
        }
        return entityList;

    }

    /**
     * Exact Match or term query
     *
     * @param index
     * @param key
     * @param value
     * @param entityClass
     * @return
     * @throws StoreConnectionException
     */
    public List<T> executeQuery(String index, String key, String value, Class entityClass) throws StoreConnectionException {

        // The value is a String here, whereas the alias manager accepts any Object.
        StoreConnection storeIndexConnection = createConnection(index);
        List<T> entityList;
        try {
            entityList = storeIndexConnection.executeQuery(key, value, entityClass);
        } finally {
            storeIndexConnection.close();
        }
        return entityList;

    }

    /**
     * Exact Match query on the document id
     *
     * @param index
     * @param value
     * @param entityClass
     * @return
     * @throws StoreConnectionException
     */
    public T executeQueryById(String index, String value, Class entityClass) throws StoreConnectionException {

        // Matches on the document id. Returns the first hit, or null when nothing matches.
        StoreConnection storeIndexConnection = createConnection(index);
        List<T> entityList;
        try {
            entityList = storeIndexConnection.executeQuery("_id", value, entityClass);
        } finally {
            storeIndexConnection.close();
        }
        if (entityList != null && !entityList.isEmpty()) {
            return entityList.get(0);
        }

        return null;
    }


    /**
     * Scroll query on a range of values of the given key
     *
     * @param index
     * @param key
     * @param from
     * @param to
     * @param entityClass
     * @return
     * @throws StoreConnectionException
     */
    public List<T> executeQueryOnRange(String index, String key, long from, long to, Class entityClass) throws StoreConnectionException {

        // Returns null rather than an empty list when no entity falls in the range, so callers
        // must check for null.
        StoreConnection storeIndexConnection = createConnection(index);
        List<T> entityList;
        try {
            entityList = storeIndexConnection.executeScrollQueryOnRange(key, from, to, entityClass);
        } finally {
            storeIndexConnection.close();
        }
        if (entityList != null && !entityList.isEmpty()) {
            return entityList;
        }

        return null;
    }

    /**
     * Gives the bucket count for each features and label distribution across the record filtered, specified by filters.
     *
     * @param index
     * @param searchTerm
     * @param filters
     * @param aggrBucketBy
     * @return
     * @throws StoreConnectionException
     */
    public Map<String, Long> executeAggregateBucketCount(String index, String searchTerm, String filters, List<String> aggrBucketBy) throws StoreConnectionException {

        // The connection is used as returned by the factory, with no connect() call.
        StoreConnection storeIndexConnection = createConnection(index);
        try {
            // Execute the query
            return storeIndexConnection.executeAggregateBucketCount(searchTerm, filters, aggrBucketBy);
        } finally {
            storeIndexConnection.close();
        }

    }


}
