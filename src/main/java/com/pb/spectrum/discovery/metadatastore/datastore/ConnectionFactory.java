package com.pb.spectrum.discovery.metadatastore.datastore;

import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

/**
 * Hands out store connections bound either to one index, added to the alias when one is given, or
 * to an alias.
 */
public interface ConnectionFactory {
	StoreConnection getConnectionOnIndex(String indexName, String alias) throws StoreConnectionException;
	StoreConnection getConnectionOnAlias(String aliasName) throws StoreConnectionException;

}
