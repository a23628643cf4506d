/*
 * Keeps one stored search document in the "discovery_searchquery_index" index, which holds two
 * string maps: user-named saved queries and recent searches keyed by search term. Each read or
 * write first loads that document through getSearchQueryEntities and uses only the first entity
 * returned. The add methods then build a fresh SearchEntity and copy over the map they are not
 * changing, so persisting one map does not drop the other. getRelatedTables works apart from this:
 * it reads a table entity from the connection's own index and lists the tables its foreign keys
 * reference. Both store managers must be set through their setters before any other method is
 * called.
 */
package com.pb.spectrum.discovery.metadatastore.managers;

import com.pb.spectrum.discovery.common.configuration.DiscoveryForeignKeyMetadata;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.SavedSearchQueryProperty;
import com.pb.spectrum.discovery.common.configuration.SearchEntity;
import com.pb.spectrum.discovery.common.configuration.TableProperty;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.IndexManager;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchQueryConfigurationManagerImpl {
	private static final Logger logger = LoggerFactory.getLogger(SearchQueryConfigurationManagerImpl.class);

	/**
	 * Writes whole SearchEntity documents; used by every add and delete method.
	 */
	private StorePersistenceManager storePersistenceManager;
	/**
	 * Reads the search document and, in getRelatedTables, also resolves index names and loads
	 * table entities.
	 */
	private StoreIndexQueryManagerImpl storeIndexQueryManager;

	public void setStoreIndexQueryManager(StoreIndexQueryManagerImpl storeIndexQueryManager) {
		this.storeIndexQueryManager = storeIndexQueryManager;
	}

	public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
		this.storePersistenceManager = storePersistenceManager;
	}

	/**
	 * Returns true once the map is persisted; every failure ends in a
	 * DiscoveryConfigurationException instead of false.
	 */
	public boolean persistSearchQuery(String queryId, String jsonQuery) throws DiscoveryConfigurationException {

		if (queryId == null || queryId.isEmpty()) {
			throw new DiscoveryConfigurationException("Saved query name cannot be empty");
		} else {
			List<SearchEntity> searchEntities = getSearchQueryEntities();

			// Access-ordered, so entries copied in by putAll keep the stored map's order and the
			// new query is appended at the end.
			Map<String, String> savedSearchQueriesMap = new LinkedHashMap<String, String>(10, 0.75f, true);
			SearchEntity searchEntity = new SearchEntity();
			if (searchEntities.size() > 0 && searchEntities.get(0) instanceof SearchEntity) {
				if (searchEntities.get(0).getSearchQueriesSaved() != null) {
					savedSearchQueriesMap.putAll(searchEntities.get(0).getSearchQueriesSaved());
				}
				// Carries the recent searches over so that persisting the new entity keeps them.
				searchEntity.setSearchQueriesRecent(searchEntities.get(0).getSearchQueriesRecent());
			}

			// duplicate check
			if (isKeyDuplicate(savedSearchQueriesMap, queryId)) {
				logger.error(String.format(
						"Search by the name \"%s\" already exists. Please provide a unique name", queryId));

				throw new DiscoveryConfigurationException(String.format(
						"Duplicate name \"%s\". Please provide unique name", queryId));
			}

			try {

				savedSearchQueriesMap.put(queryId, jsonQuery);
				searchEntity.setSearchQueriesSaved(savedSearchQueriesMap);

				storePersistenceManager.persist("discovery_searchquery_index",
						searchEntity.getId(),
						searchEntity);
				return true;
			} catch (StoreConnectionException e) {
				throw new DiscoveryConfigurationException(e.getMessage(), e);
			}

		}

	}

	// duplicate key check
	private boolean isKeyDuplicate(Map<String, String> map, String queryId) {
		// Compares lower-cased forms; a null queryId cannot reach here because persistSearchQuery
		// rejects it first.
		for (String key : map.keySet()) {
			if (key.toLowerCase().equals(queryId.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty list, never null, when there is no document or no saved queries.
	 */
	public List<SavedSearchQueryProperty> getAllSavedSearchQueries() throws DiscoveryConfigurationException {
		List<SavedSearchQueryProperty> listSavedSearchQueryMap = new ArrayList<SavedSearchQueryProperty>();
		List<SearchEntity> searchEntities = getSearchQueryEntities();
		if (searchEntities.size() > 0 && searchEntities.get(0) instanceof SearchEntity) {
			Map<String, String> tempSearchQueries = searchEntities.get(0).getSearchQueriesSaved();

			if (tempSearchQueries != null && tempSearchQueries.size() > 0) {
				// Copies the keys into an array first so the loop reads from a fixed snapshot of
				// the order.
				String[] keys = new String[tempSearchQueries.size()];
				tempSearchQueries.keySet().toArray(keys);
				// Walks the keys from last to first, so with stored order A, B, C the list comes
				// out C, B, A.
				for (int index = keys.length - 1; index >= 0; index--) {
					SavedSearchQueryProperty savedSearchQueryProperty = new SavedSearchQueryProperty();
					savedSearchQueryProperty.setSavedSearchId(keys[index]);
					savedSearchQueryProperty.setSavedSearch(tempSearchQueries.get(keys[index]));
					listSavedSearchQueryMap.add(savedSearchQueryProperty);
				}
			}
		}
		return listSavedSearchQueryMap;
	}

	/**
	 * Returns false without throwing when no search document exists yet.
	 */
	public boolean deleteSavedQuery(String savedQueryId) throws DiscoveryConfigurationException {
		boolean queryDeleted = false;
		try {
			List<SearchEntity> searchEntities = getSearchQueryEntities();
			if (searchEntities.size() > 0) {
				SearchEntity searchEntity = searchEntities.get(0);
				Map<String, String> savedQueries = searchEntity.getSearchQueriesSaved();
				// Unlike the duplicate check on save, this lookup is case-sensitive, so the exact
				// stored name is required.
				if (savedQueries == null || !savedQueries.containsKey(savedQueryId)) {
					throw new DiscoveryConfigurationException(String.format("The mentioned saved query \"%s\" was not found", savedQueryId),
																	DiscoveryConfigurationException.ErrorCode.NOT_FOUND);
				}
				// Changes the loaded entity's own map and writes that same entity back, keeping
				// its recent searches as they are.
				savedQueries.remove(savedQueryId);
				searchEntity.setSearchQueriesSaved(savedQueries);
				storePersistenceManager.persist("discovery_searchquery_index",
						searchEntity.getId(),
						searchEntity);
				queryDeleted = true;
			}
		} catch (StoreConnectionException | DiscoveryConfigurationException e) {
			logger.error("Error deleting saved query", e);
			// A not-found error is logged and rethrown unchanged; only store connection failures
			// are wrapped with INTERNAL_ERROR.
			if (e instanceof DiscoveryConfigurationException) {
				throw (DiscoveryConfigurationException) e;
			}
			throw new DiscoveryConfigurationException("Error deleting saved query",e,
					DiscoveryConfigurationException.ErrorCode.INTERNAL_ERROR);
		}
		return queryDeleted;
	}

	public void saveRecentSearchQuery(String searchTerm, String recentSearchQuery) throws DiscoveryConfigurationException {
		try {
			// Access order lets put on an existing key move that entry to the end, so the first
			// key is always the least recently touched term.
			Map<String, String> persistedRecentSearchQueries = new LinkedHashMap<String, String>(15, 0.75f, true);

			List<SearchEntity> queryList = getSearchQueryEntities();

			SearchEntity searchEntity = new SearchEntity();
			if (queryList.size() > 0 && queryList.get(0) instanceof SearchEntity) {
				if (queryList.get(0).getSearchQueriesRecent() != null) {
					persistedRecentSearchQueries.putAll(queryList.get(0).getSearchQueriesRecent());
				}
				// Copies the saved queries over so that persisting this entity keeps them.
				searchEntity.setSearchQueriesSaved(queryList.get(0).getSearchQueriesSaved());
			}

			boolean searchTermDuplicate = isSearchTermDuplicate(persistedRecentSearchQueries, searchTerm);

			// Removing oldest search if there are already 10 in list
			if (persistedRecentSearchQueries.size() == 10 && !searchTermDuplicate) {
				// Removes the first key in iteration order, which is the oldest entry.
				persistedRecentSearchQueries.remove(persistedRecentSearchQueries.keySet().toArray()[0]);
			}

			if (searchTermDuplicate) {
				// Updating the list to move the old updated query to the top
				for (String key : persistedRecentSearchQueries.keySet()) {
					if (key.equalsIgnoreCase(searchTerm)) {
						persistedRecentSearchQueries.put(key, recentSearchQuery);
						// The break is required: in an access-ordered map, put on an existing key
						// reorders entries and counts as a change, so going on with the loop would
						// throw ConcurrentModificationException.
						break;
					}
				}
				searchEntity.setSearchQueriesRecent(persistedRecentSearchQueries);
				storePersistenceManager.persist("discovery_searchquery_index",
						searchEntity.getId(),
						searchEntity);
				return;
			} else {
				// adding the new query to the list as it is not already in list
				persistedRecentSearchQueries.put(searchTerm, recentSearchQuery);
			}

			searchEntity.setSearchQueriesRecent(persistedRecentSearchQueries);
			storePersistenceManager.persist("discovery_searchquery_index",
					searchEntity.getId(),
					searchEntity);
		} catch (StoreConnectionException e) {
			throw new DiscoveryConfigurationException("Error was encountered while saving search query", e);
		}
	}

	// case-insensitive search term duplicate check
	private boolean isSearchTermDuplicate(Map<String, String> persistedRecentSearchQueries, String searchTerm) {
		// Same rule as the loop in saveRecentSearchQuery, so a term found here is also found
		// there.
		for (String key : persistedRecentSearchQueries.keySet()) {
			if (key.equalsIgnoreCase(searchTerm)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the most recently touched term first, because the loop reads keys in reverse of the
	 * stored order.
	 */
	public List<SavedSearchQueryProperty> getRecentSearchQueries() throws DiscoveryConfigurationException {
		List<SavedSearchQueryProperty> listSavedSearchQueryMap = new ArrayList<SavedSearchQueryProperty>();
		List<SearchEntity> searchEntities = getSearchQueryEntities();
		if (searchEntities.size() > 0 && searchEntities.get(0) instanceof SearchEntity) {
			Map<String, String> tempSearchQueries = searchEntities.get(0).getSearchQueriesRecent();

			if (tempSearchQueries != null && tempSearchQueries.size() > 0) {
				String[] keys = new String[tempSearchQueries.size()];
				tempSearchQueries.keySet().toArray(keys);
				for (int index = keys.length - 1; index >= 0; index--) {
					SavedSearchQueryProperty savedSearchQueryProperty = new SavedSearchQueryProperty();
					savedSearchQueryProperty.setSavedSearchId(keys[index]);
					savedSearchQueryProperty.setSavedSearch(tempSearchQueries.get(keys[index]));
					listSavedSearchQueryMap.add(savedSearchQueryProperty);
				}
			}

		}
		return listSavedSearchQueryMap;
	}

	/**
	 * Looks up the single search document by matching its "id" field to a fixed value. Callers can
	 * rely on getting back a list, never null.
	 */
	private List<SearchEntity> getSearchQueryEntities() throws DiscoveryConfigurationException {
		List<SearchEntity> queryList = null;
		try {
			queryList = storeIndexQueryManager
					.executeQuery("discovery_searchquery_index",
							"id", "c899aeea-9205-4e10-95f3-240a00b03042",
							SearchEntity.class);

		}catch(StoreConnectionException e) {
			// A missing index means nothing has been saved yet, so it gives an empty list instead
			// of an error; any other store failure is wrapped.
			if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
				throw new DiscoveryConfigurationException("An error was encountered while searching for search entities", e);
			}
		}
		if(queryList == null) {
			queryList = new ArrayList<SearchEntity>();
		}
		return queryList;
	}

	public boolean deleteRecentSearchQuery(String searchTerm) throws DiscoveryConfigurationException {
		boolean queryDeleted = false;
		try {
			List<SearchEntity> searchEntities = getSearchQueryEntities();
			if (searchEntities.size() > 0) {
				SearchEntity searchEntity = searchEntities.get(0);
				Map<String, String> searchQueriesMap = searchEntity.getSearchQueriesRecent();
				// The lookup is exact and case-sensitive, so the term must match the key as it was
				// stored.
				if (searchQueriesMap == null || !searchQueriesMap.containsKey(searchTerm)) {
					throw new DiscoveryConfigurationException("The recent search query requested for delete does not exists.",
							DiscoveryConfigurationException.ErrorCode.NOT_FOUND);
				}
				// Deletes from the loaded entity's map and persists the same entity, so its saved
				// queries stay as they are.
				searchQueriesMap.remove(searchTerm);
				searchEntity.setSearchQueriesRecent(searchQueriesMap);
				storePersistenceManager.persist("discovery_searchquery_index",
						searchEntity.getId(),
						searchEntity);
				queryDeleted = true;
			}
		} catch (StoreConnectionException | DiscoveryConfigurationException e) {
			logger.error("Error deleting recent search query", e);
			// A not-found error is rethrown as it is; store connection failures become
			// INTERNAL_ERROR.
			if (e instanceof DiscoveryConfigurationException) {
				throw (DiscoveryConfigurationException) e;
			}
			throw new DiscoveryConfigurationException("Error deleting recent search query",e,
					DiscoveryConfigurationException.ErrorCode.INTERNAL_ERROR);
		}
		return queryDeleted;
	}

	/**
	 * Maps each referenced table's name to its id; if two foreign keys point to tables with the
	 * same name, the later one wins.
	 */
	public Map<String, String> getRelatedTables(String connectionName, String tableId) throws DiscoveryConfigurationException {
		Map<String, String> relatedTables = new HashMap<String, String>();
		try {
			// The table entity lives in an index derived from the connection name, not in the
			// search-query index.
			String indexName = IndexManager.getIndexName(connectionName, this.storeIndexQueryManager);
			Entity entity = (Entity) this.storeIndexQueryManager.executeQueryById(indexName, tableId, Entity.class);
			// Assumes the loaded entity's properties are a TableProperty with a non-null foreign
			// key list.
			List<DiscoveryForeignKeyMetadata> foreignKeyMetadataList = ((TableProperty)entity.getProperties())
																			  .getForeignKeys();

			for (DiscoveryForeignKeyMetadata discoveryForeignKeyMetadata : foreignKeyMetadataList) {
				relatedTables.put(discoveryForeignKeyMetadata.getReferenceTableName(),
						discoveryForeignKeyMetadata.getReferenceTableId());
			}
		} catch (StoreConnectionException e) {
		}

		// If a store connection error occurs, the method returns the pairs gathered so far, which
		// may be none, and throws nothing.
		return relatedTables;
	}


}
