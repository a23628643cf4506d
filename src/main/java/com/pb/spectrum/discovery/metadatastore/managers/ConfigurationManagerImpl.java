/*
 * Builds dashboard counts and discovery status from the metadata store through two injected query
 * managers: the alias manager searches across the alias, and the index manager targets one named
 * index. Both setters must run before any public method is called. A missing index counts as no
 * data, giving zero counts or an empty SearchResult, while any other store error is rethrown
 * wrapped in DiscoveryConfigurationException. Status for one connection first reads a fixed
 * mapping document that names each connection's index, then counts entities in that index.
 */
package com.pb.spectrum.discovery.metadatastore.managers;

import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.constants.DiscoveryEntities;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreAliasQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.DashboardInfo;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationManagerImpl implements ConfigurationManager{
	private StoreAliasQueryManagerImpl storeAliasQueryManager;
	private StoreIndexQueryManagerImpl storeIndexQueryManager;
	
	public void setStoreAliasQueryManager(
			StoreAliasQueryManagerImpl storeAliasQueryManager) {
		this.storeAliasQueryManager = storeAliasQueryManager;
	}
	
	public void setStoreIndexQueryManager(
			StoreIndexQueryManagerImpl storeIndexQueryManager) {
		this.storeIndexQueryManager = storeIndexQueryManager;
	}

	/**
	 * Gives one DashboardInfo per searchable entity type, in the order DiscoveryEntities lists
	 * them, each holding its bucket count under discoveredCount. When the index is missing the map
	 * stays null and every count is 0.
	 */
	@Override
	public List<DashboardInfo> getDashboardInfo() throws DiscoveryConfigurationException {
		Map<String, Long> aggregationResult = null;
		try{
			aggregationResult = getEntityAggregateCount(storeAliasQueryManager, "", "", "", DiscoveryEntities.getSearchableEntity(), false);
		}catch(StoreConnectionException e){
			if(e.getErrorCode()!=StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()){
				throw new DiscoveryConfigurationException(e.getMessage(), e);
			}
		}
		List<String> aggregateEntityList = DiscoveryEntities.getSearchableEntity();
		List<DashboardInfo> dashboardInfoList = new ArrayList<DashboardInfo>();
		for(String aggregateEntity: aggregateEntityList){
			dashboardInfoList.add(getEntityInfo(aggregateEntity, aggregationResult!=null?aggregationResult.get(aggregateEntity):0));
		}
		return dashboardInfoList;
	}

	@Override
	public SearchResult getDiscoveryStatus() throws DiscoveryConfigurationException {
		SearchResult searchResult = new SearchResult();
		List<Entity> entities ;
		try{
			// Selects by two criteria in one aggregate filter: type equal to Connection and
			// searchable equal to false.
			String filterListJson = "{\n" +
					"   \"className\": \"aggregateFilter\",\n" +
					"                \"filterCriteriaList\": [\n" +
					"                  {\n" +
					"                    \"className\": \"simpleFilter\",\n" +
					"                    \"primaryOperand\": {\n" +
					"                      \"name\": \"type\"\n" +
					"                    },\n" +
					"                    \"secondaryOperand\": {\n" +
					"                      \"values\": [\n" +
					"                        \"Connection\"\n" +
					"                      ]\n" +
					"                    },\n" +
					"                    \"operator\": \"EQ\"\n" +
					"                  },\n" +
					"                  {\n" +
					"                    \"className\": \"simpleFilter\",\n" +
					"                    \"primaryOperand\": {\n" +
					"                      \"name\": \"searchable\"\n" +
					"                    },\n" +
					"                    \"secondaryOperand\": {\n" +
					"                      \"values\": [\n" +
					"                        \"false\"\n" +
					"                      ]\n" +
					"                    },\n" +
					"                    \"operator\": \"EQ\"\n" +
					"                  }]}";
			// Uses an empty search term, start 0 and size 10000, a single page with no further
			// paging here.
			entities = storeAliasQueryManager.executeQuery("", 0, 10000, filterListJson, Entity.class, null);
		}catch(StoreConnectionException e){
			// A missing index gives back the empty SearchResult built above instead of an error;
			// other codes are wrapped and rethrown.
			if(e.getErrorCode()==StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()){
				return searchResult;
			}else{
				throw new DiscoveryConfigurationException(e.getMessage(), e);
			}
		}
		searchResult.setEntity(entities);
		return searchResult;
	}

	@Override
	public SearchResult getDiscoveryStatus(String connectionEntityId) throws DiscoveryConfigurationException {
		SearchResult searchResult = new SearchResult();
		List<Entity> entities ;
		try{
			// Finds, through the alias, the entity whose id field equals connectionEntityId.
			entities = storeAliasQueryManager.executeQuery("id", connectionEntityId, Entity.class);
			// Looks up this connection's own index in the stored name-to-index map. The result is
			// null when the connection is not in the map or there is no map yet.
			String indexName = getConnectionEntityIndexName(connectionEntityId);
			// Counts entities of each searchable type within that one index; false leaves out the
			// All total.
			Map<String, Long> aggregationResult = getEntityAggregateCount(storeIndexQueryManager, indexName, "", "", DiscoveryEntities.getSearchableEntity(), false);
			searchResult.setAggregationCount(aggregationResult);
		}catch(StoreConnectionException e){
			// Entities are attached only after both queries succeed, so a missing index at either
			// step returns a result with neither entities nor counts, even when the first query
			// found some.
			if(e.getErrorCode()==StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()){
				return searchResult;
			}else{
				throw new DiscoveryConfigurationException(e.getMessage(), e);
			}
		}
		searchResult.setEntity(entities);
		return searchResult;
	}
	
	/**
	 * A missing index gives null. Other store errors reach the caller.
	 */
	private String getConnectionEntityIndexName(String connectionName) throws StoreConnectionException{
		String indexName = null;
		ConnectionIndexEntity connectionIndexEntity = getConnectionIndexEntity();
		if(connectionIndexEntity!=null && connectionIndexEntity.getConnectionNameIndexMap().containsKey(connectionName)){
			indexName = connectionIndexEntity.getConnectionNameIndexMap().get(connectionName);
		}
		return indexName;
	}

	/**
	 * Reads the one mapping document that holds the connection-name-to-index map: it queries
	 * discovery_searchquery_index by _id for a fixed id and takes the first hit. Returns null when
	 * that index is missing or the query finds nothing; any other store error is rethrown
	 * unchanged.
	 */
	private ConnectionIndexEntity getConnectionIndexEntity()
			throws StoreConnectionException {
		List<ConnectionIndexEntity> queryList = null;

		try {
			queryList = storeIndexQueryManager.executeQuery("discovery_searchquery_index", "_id", "65bfde80-3606-4e81-befc-fcef0c6ce8fd",
					ConnectionIndexEntity.class);
		} catch (StoreConnectionException e) {
			if(e.getErrorCode()!=StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode())
				throw e;
		}
		ConnectionIndexEntity connectionIndexEntity = null;

		if (queryList != null) {
			if (queryList.size() > 0) {
				connectionIndexEntity = queryList.get(0);
			}
		}
		return connectionIndexEntity;
	}
	
	/**
	 * Wraps one count in a DashboardInfo of the given type, under the property key
	 * discoveredCount.
	 */
	private DashboardInfo getEntityInfo(String entityType, Long aggregateValue) {
		DashboardInfo dashboardInfo = new DashboardInfo();
		Map<String, Long> properties = new HashMap<String, Long>();
		dashboardInfo.setType(entityType);
		properties.put("discoveredCount", aggregateValue);
		dashboardInfo.setProperties(properties);
		return dashboardInfo;
	}
	
	/**
	 * Dispatches on the manager's runtime class: the alias manager ignores index, the index
	 * manager counts within it, and any other object gives null. With calculateEntityTotalCount
	 * set, the sum of all buckets is added under the All key, so counts A=3 and B=7 add All=10.
	 * Both callers in this class pass false.
	 */
	private Map<String, Long> getEntityAggregateCount(Object queryManager, String index, String searchTerm, String filterListJson, List<String> entities, boolean calculateEntityTotalCount) throws StoreConnectionException{
		Map<String, Long> entityCount = null;	
		if(queryManager instanceof StoreAliasQueryManagerImpl){
			entityCount = ((StoreAliasQueryManagerImpl)queryManager).executeAggregateBucketCount(searchTerm, filterListJson, entities);
		}else if(queryManager instanceof StoreIndexQueryManagerImpl){
			entityCount = ((StoreIndexQueryManagerImpl)queryManager).executeAggregateBucketCount(index, searchTerm, filterListJson, entities);
		}
		if(entityCount!=null && calculateEntityTotalCount){
			Long totalCount = 0L;
			for(String key: entityCount.keySet()){
				totalCount = totalCount+entityCount.get(key);
			}
			entityCount.put(DiscoveryEntities.SEARCHABLE_ENTITIES_LIST.All.toString(), totalCount);
		}
		return entityCount;
	}
}
