package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnection;
import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnectionFactory;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.List;
import java.util.Map;

/**
 * Query manager working on the "discovery" alias.
 *
 */
public class StoreAliasQueryManagerImpl<T> {

    /**
     * Opened once when the factory is set and shared by every query. Querying before
     * setStoreConnectionFactory fails on the null connection.
     */
    private StoreConnection storeAliasConnection;
    private StoreConnectionFactory storeConnectionFactory;

    /**
     * Getting the alias connection here means a factory error surfaces at setup rather than at
     * query time.
     */
    public void setStoreConnectionFactory(StoreConnectionFactory storeConnectionFactory) throws StoreConnectionException {
        this.storeConnectionFactory = storeConnectionFactory;
        storeAliasConnection = storeConnectionFactory.getConnectionOnAlias("discovery");
    }

    /**
     * Interface to search the alias index. Can search in multiple fields and return multiple features, if filters are met.
     *
     * @param searchQuery
     * @param startIndex
     * @param recordCount
     * @param filters
     * @param entityClass
     * @param fields
     * @return
     * @throws StoreConnectionException
     */
    public List<T> executeQuery(String searchQuery, int startIndex, int recordCount, String filters, Class entityClass, String[] fields) throws StoreConnectionException {
        // Every query calls connect() on the same shared connection first, so connect() is called
        // again on each query.
        storeAliasConnection.connect();
        return storeAliasConnection.executeQuery(searchQuery, startIndex, recordCount, filters, entityClass, fields);
    }

    /**
     * Exact Match or term query
     *
     * @param key
     * @param value
     * @param entityClass
     * @return
     * @throws StoreConnectionException
     */
    public List<T> executeQuery(String key, Object value, Class entityClass) throws StoreConnectionException {
        // Term query: the value must match the key exactly, with no text analysis applied.
        storeAliasConnection.connect();
        return storeAliasConnection.executeQuery(key, value, entityClass);
    }

    /**
     * Gives the bucket count for each features and label distribution across the record filtered, specified by filters.
     *
     * @param searchTerm
     * @param filters
     * @param aggrBucketBy
     * @return
     * @throws StoreConnectionException
     */
    public Map<String, Long> executeAggregateBucketCount(String searchTerm, String filters, List<String> aggrBucketBy) throws StoreConnectionException {
        // Returns a count per bucket for the records that match the search term and filters.
        storeAliasConnection.connect();
        return storeAliasConnection.executeAggregateBucketCount(searchTerm, filters, aggrBucketBy);
    }

    /**
     * Helper query method to get aggregate bucket list of a particular field. This basically gives List of all possible values of the field value in ES
     *
     * @param fieldName
     * @param searchTerm
     * @param filter
     * @return
     * @throws StoreConnectionException
     */
    public Map<String, Long> executeAggregateTerms(String fieldName, String searchTerm, String filter) throws StoreConnectionException {
        // Lists the distinct values of fieldName with their counts, limited by the search term and filter.
        storeAliasConnection.connect();
        return storeAliasConnection.executeAggregateTerms(fieldName, searchTerm, filter);
    }
}
