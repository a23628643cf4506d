/*
 * Routes both connection requests to the factory stored under the key ELASTIC in the injected map.
 * The map must be set through setConnectionFactoryMap before use and must hold that key; otherwise
 * the lookup gives null and the call throws NullPointerException.
 */
package com.pb.spectrum.discovery.metadatastore.datastore;

import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.Map;

public class StoreConnectionFactory implements ConnectionFactory{

	private Map<String, ConnectionFactory> connectionFactoryMap;
	
	public StoreConnection getConnectionOnIndex(String indexName, String alias) throws StoreConnectionException{
		return connectionFactoryMap.get("ELASTIC").getConnectionOnIndex(indexName, alias);
	}
	
	public void setConnectionFactoryMap(
			Map<String, ConnectionFactory> connectionFactoryMap) {
		this.connectionFactoryMap = connectionFactoryMap;
	}

	@Override
	public StoreConnection getConnectionOnAlias(String aliasName) throws StoreConnectionException {
		return connectionFactoryMap.get("ELASTIC").getConnectionOnAlias(aliasName);
	}

}
