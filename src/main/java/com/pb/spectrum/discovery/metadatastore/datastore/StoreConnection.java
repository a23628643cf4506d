/*
 * Declares what a store connection can do with entities of type T. It can write them by id, by
 * property map, by one key and value, or by JSON text. It can create, delete and refresh an index,
 * and it runs paged, range, key and aggregation queries. Every store failure surfaces as
 * StoreConnectionException, and callers test its numeric code, for example to spot a missing
 * index.
 */
package com.pb.spectrum.discovery.metadatastore.datastore;

import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.List;
import java.util.Map;

public interface StoreConnection<T> {
	void update(String id, T entity) throws StoreConnectionException;
	void updateEntity(String id, Map<String, Object> properties) throws StoreConnectionException;
	void updateEntity(String id, String key, Object value) throws StoreConnectionException;
	void updateEntity(String id, String valueAsJson) throws StoreConnectionException;
	void persist(T entity) throws StoreConnectionException;
	void persist(String id, T entity) throws StoreConnectionException;
	boolean createIndex(String indexName) throws StoreConnectionException;
	void deleteIndex() throws StoreConnectionException;
	void deleteEntity(String id) throws StoreConnectionException;
	void deleteEntityList(List<String> ids) throws StoreConnectionException;
	void flush();
	void persist(List<T> list) throws StoreConnectionException;
	void persist(Map<String, T> map) throws StoreConnectionException;
	boolean connect() throws StoreConnectionException;
	void refreshIndex();
	void close();
	List<T> executeQuery(String searchTerm, int start, int size, String filters, Class<T> entityClass, String[] searchFields) throws StoreConnectionException;
	/**
	 * A range query over key, with the two bounds passed as long values named gte and lte; unlike
	 * the paged executeQuery it takes no start or size.
	 */
	List<T> executeScrollQueryOnRange(String key, long gte, long lte, Class<T> entityClass) throws StoreConnectionException;
	List<T> executeQuery(String key, Object value, Class entityClass) throws StoreConnectionException;
	Map<String, Long> executeAggregateBucketCount(String searchTerm, String filters, List<String> entityNames) throws StoreConnectionException;
	Map<String, Long> executeAggregateTerms(String name, String searchTerm, String filters) throws StoreConnectionException;
}
