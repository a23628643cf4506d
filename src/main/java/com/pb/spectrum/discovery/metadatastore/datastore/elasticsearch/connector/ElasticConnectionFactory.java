/*
 * Builds a new ElasticConnection on every call, all sharing the one RestHighLevelClient passed to
 * setElasticClient, which must run first. An index connection gets the index name and the alias,
 * an alias connection only the alias name. The factory keeps no reference to what it returns.
 */
package com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector;

import com.pb.spectrum.discovery.metadatastore.datastore.ConnectionFactory;
import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnection;

import org.elasticsearch.client.RestHighLevelClient;

public class ElasticConnectionFactory implements ConnectionFactory{

	private RestHighLevelClient restHighLevelClient;
	
	public void setElasticClient(RestHighLevelClient restHighLevelClient) {
		this.restHighLevelClient = restHighLevelClient;
	}

	@Override
	public StoreConnection getConnectionOnIndex(String indexName, String alias) throws StoreConnectionException{
		return new ElasticConnection(restHighLevelClient, indexName, alias);
	}

	@Override
	public StoreConnection getConnectionOnAlias(String aliasName) throws StoreConnectionException{
		return new ElasticConnection(restHighLevelClient, aliasName);
	}

}
