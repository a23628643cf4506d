/*
 * Stores and queries entities of type T as JSON documents in an Elasticsearch index through a
 * RestHighLevelClient. Single writes, updates and deletes are sent synchronously, while list and
 * map writes are queued in a BulkProcessor. The processor's listener records batch failures in
 * volatile fields, and the next queued write checks them and rethrows. Searches target the index
 * when one is set, otherwise the alias, using a query-string query built from a search term plus
 * filter criteria that always require searchable to be true. Hits are read back into T with
 * Jackson, and the aggregation methods return document counts per bucket.
 */
package com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.discovery.common.ESStringUtil;
import com.pb.spectrum.discovery.common.EntityFilters;
import com.pb.spectrum.discovery.common.Filter.AggregateFilterCriteria;
import com.pb.spectrum.discovery.common.Filter.FilterCriteria;
import com.pb.spectrum.discovery.common.Filter.Operator;
import com.pb.spectrum.discovery.common.Filter.PrimaryOperand;
import com.pb.spectrum.discovery.common.Filter.SecondaryOperand;
import com.pb.spectrum.discovery.common.Filter.SimpleFilterCriteria;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.common.constants.DiscoveryEntities;
import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filters;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every write serializes T with a default Jackson ObjectMapper and every read deserializes into a
 * given class, so T must round-trip through plain Jackson.
 */
public class ElasticConnection<T> implements StoreConnection<T> {
    Logger logger = LoggerFactory.getLogger(ElasticConnection.class);
    private String index;
    /**
     * The first constructor sets this to the index name, so documents are written, updated and
     * deleted under a mapping type named after the index.
     */
    private String type;
    private String alias;
    private final RestHighLevelClient restHighLevelClient;

    /**
     * Built once in each constructor and shared by all queued writes of this instance; close()
     * shuts it down.
     */
    private BulkProcessor bulkProcessor;

    // Flag to check whether error occurred during commit in background thread.
    private volatile boolean errorOccurredInBulkCommit;

    // Keep the bulk commit error message.
    private volatile String errorMessageInBulkCommit;

    // Keep the total record count.
    private volatile long totalRecordCount;

    /**
     * The bulk processor is built before any cluster call. With a non-null alias the index is
     * created if absent and then added to the alias, and a failure in either step leaves the
     * constructor with IndexCreationError.
     */
    public ElasticConnection(RestHighLevelClient restHighLevelClient, String index, String alias) throws StoreConnectionException {
        this.index = index;
        this.type = index;
        this.restHighLevelClient = restHighLevelClient;
        this.alias = alias;
        createBulkProcessor();
        if (alias != null) {
            //create the index if missing, then add it to the alias
            createIndex(index);
            addIndexToAlias(index, alias);
        }
    }

    /**
     * index and type stay null here, so the search methods fall back to the alias through their
     * index != null checks.
     */
    public ElasticConnection(RestHighLevelClient restHighLevelClient, String alias) throws StoreConnectionException {
        this.restHighLevelClient = restHighLevelClient;
        this.alias = alias;
        createBulkProcessor();
    }

    /**
     * Sends a single ADD alias action; an IOException is reported as IndexCreationError.
     */
    private void addIndexToAlias(String index, String alias) throws StoreConnectionException {
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        IndicesAliasesRequest.AliasActions aliasAction =
                new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                        .index(index)
                        .alias(alias);
        request.addAliasAction(aliasAction);
        try {
            restHighLevelClient.indices().updateAliases(request);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IndexCreationError);
        }
    }

    /**
     * @param id       Index - Key
     * @param entity Index value
     */
    @Override
    public void update(String id, T entity) throws StoreConnectionException {
        // An IOException is thrown as UpdateUnsuccessful, as in the updateEntity variants.
        String valueAsJson = createJSONString(entity);
        // A partial update: the serialized entity's fields are merged into the existing document
        // with this id rather than replacing it.
        UpdateRequest request = new UpdateRequest(index, type, id);
        request.doc(valueAsJson, XContentType.JSON);
        // On a version conflict from a concurrent writer, Elasticsearch re-reads the document and
        // reapplies the change up to 5 times before the update fails.
        request.retryOnConflict(5);
        try {
            restHighLevelClient.update(request);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.UpdateUnsuccessful);
        }
    }

    /**
     * Builds one partial document from dotted keys and sends it as a single update. For example
     * {"a.b": 1, "a.c": 2} becomes {"a": {"b": 1, "c": 2}} through getJsonObject and mergeMap.
     * Serialization and IO failures both surface as UpdateUnsuccessful.
     */
    @Override
    public void updateEntity(String entityId, Map<String, Object> keyValueMap) throws StoreConnectionException {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> jsonMap = new HashMap<>();
        for (Map.Entry<String, Object> keyValue : keyValueMap.entrySet()) {
            //split a complex key into its elements and get the embedded json object
            String[] key = keyValue.getKey().split("\\.");
            Map<String, Object> localMap = getJsonObject(key, keyValue.getValue(), 0);
            //merge the all json object to single object
            mergeMap(jsonMap, localMap);
        }
        //update the merge value to elastic search.
        String valueAsJson = null;
        try {
            valueAsJson = objectMapper.writeValueAsString(jsonMap);
        } catch (JsonProcessingException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.UpdateUnsuccessful);
        }
        UpdateRequest request = new UpdateRequest(index, type, entityId);
        request.doc(valueAsJson, XContentType.JSON);
        request.retryOnConflict(5);
        try {
            restHighLevelClient.update(request);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.UpdateUnsuccessful);
        }
    }

    /**
     * Copies fromMap into toMap; where both hold a map under one key, the two are merged.
     */
    private void mergeMap(Map<String,Object> toMap, Map<String,Object> fromMap) {
        // A new key, or a key where either side is not a map, takes fromMap's value. For example
        // toMap {a:{b:1}} with fromMap {a:5} ends as {a:5}.
        for (Map.Entry<String, Object> entry : fromMap.entrySet()) {
            Object toValue = toMap.get(entry.getKey());
            if (toValue instanceof Map && entry.getValue() instanceof Map) {
                mergeMap((Map<String, Object>) toValue, (Map<String, Object>) entry.getValue());
            } else {
                toMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Single-key form of the map variant. With a null key, jsonMap stays empty and the update
     * sends the document "{}".
     */
    @Override
    public void updateEntity(String entityId, String key, Object value) throws StoreConnectionException {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> jsonMap = new HashMap<>();
        if (key != null) {
            String[] keyArray = key.split("\\.");
            jsonMap = getJsonObject(keyArray, value, 0);
        }
        String valueAsJson = null;
        try {
            valueAsJson = objectMapper.writeValueAsString(jsonMap);
        } catch (JsonProcessingException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.UpdateUnsuccessful);
        }
        UpdateRequest request = new UpdateRequest(index, type, entityId);
        request.doc(valueAsJson, XContentType.JSON);
        request.retryOnConflict(5);
        try {
            restHighLevelClient.update(request);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.UpdateUnsuccessful);
        }
    }

    /**
     * Nests value under keys[start..]. For example keys ["a","b","c"] with start 0 gives {"a":
     * {"b": {"c": value}}}, and a single key gives {key: value}. A key made only of dots splits to
     * an empty array, and keys[start] then throws ArrayIndexOutOfBoundsException.
     */
    private Map getJsonObject(String[] keys, Object value, int start) {
        Map<String, Object> map = new HashMap<>();
        if (keys.length - 1 > start) {
            String keyPart = keys[start];
            // The pre-increment passes the next position to the recursive call; the local start is
            // not read again afterwards.
            map.put(keyPart, getJsonObject(keys, value, ++start));
        } else {
            map.put(keys[start], value);
        }
        return map;
    }

    /**
     * The string is sent unchanged as the partial document, so it must already be a valid JSON
     * object.
     */
    @Override
    public void updateEntity(String entityId, String valueAsJson) throws StoreConnectionException {
        UpdateRequest request = new UpdateRequest(index, type, entityId);
        request.doc(valueAsJson, XContentType.JSON);
        request.retryOnConflict(5);
        try {
            restHighLevelClient.update(request);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.UpdateUnsuccessful);
        }
    }

    @Override
    public void persist(T entity) throws StoreConnectionException {
        IndexRequest request = new IndexRequest(
                index,
                type);
        request.source(createJSONString(entity), XContentType.JSON);

        //sync
        try {
            restHighLevelClient.index(request);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
        }
    }

    @Override
    public void persist(String id, T entity) throws StoreConnectionException {
        IndexRequest request = new IndexRequest(
                index,
                type,
                id);
        request.source(createJSONString(entity), XContentType.JSON);
        try {
            restHighLevelClient.index(request);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
        }
    }

    /**
     * Queues each entity. flush then sends the remainder below the 100-action threshold, and
     * refreshIndex makes the new documents visible to search. The error fields are checked only
     * before each queued add, so a failure reported for the last flushed batch is seen by the next
     * bulk write on this instance.
     */
    @Override
    public void persist(List<T> entityList) throws StoreConnectionException {
        for (T entity : entityList) {
            persistBulk(entity);
        }
        flush();
        refreshIndex();
    }

    private void persistBulk(T entity) throws StoreConnectionException {
        // Nothing in this class clears the flag, so once a batch has failed, every later bulk
        // write on this instance throws with the stored message.
        if (errorOccurredInBulkCommit) {
            throw new StoreConnectionException(errorMessageInBulkCommit, StoreConnectionException.ERROR_CODE.BulkCommitUnsuccessful);
        }
        // Counts records handed to the processor, including any in batches that later fail.
        totalRecordCount++;
        // With zero concurrent requests, the add that brings the queue to 100 actions sends that
        // batch on this thread before returning.
        bulkProcessor.add(new IndexRequest(index, type)
                .source(createJSONString(entity), XContentType.JSON));
    }

    private void persistBulk(Map.Entry<String, T> entityIdRow) throws StoreConnectionException {
        if (errorOccurredInBulkCommit) {
            throw new StoreConnectionException(errorMessageInBulkCommit, StoreConnectionException.ERROR_CODE.BulkCommitUnsuccessful);
        }
        totalRecordCount++;
        String json = createJSONString(entityIdRow.getValue());
        // The map key becomes the document id, so an entry whose id already exists replaces that
        // document.
        bulkProcessor.add(new IndexRequest(index, type, entityIdRow.getKey())
                .source(json, XContentType.JSON));
    }

    @Override
    public void persist(Map<String, T> entityIdMap) throws StoreConnectionException {
        for (Map.Entry<String, T> entityIdRow : entityIdMap.entrySet()) {
            persistBulk(entityIdRow);
        }
    }

    /**
     * A serialization failure is thrown, so no document is sent with an empty source.
     */
    private String createJSONString(T entity) throws StoreConnectionException {
        // A new mapper per call, with default settings.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(entity);
        } catch (JsonProcessingException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
        }
    }

    @Override
    public boolean connect() throws StoreConnectionException {
        try {
            // Returns the ping result. An IOException, meaning no node could be reached, is
            // reported with the IndexNotFoundException code and a fixed message.
            return restHighLevelClient.ping(RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new StoreConnectionException("No nodes available. Verify ES is running!", StoreConnectionException.ERROR_CODE.IndexNotFoundException);
        }
    }

    @Override
    public boolean createIndex(String index) throws StoreConnectionException {
        boolean indexCreated = false;
        try {
            if (!isIndexExists(index)) {
                // create index
                CreateIndexRequest request = new CreateIndexRequest(index);
                // One shard, no replicas, async translog and a 50000-field mapping limit. The
                // default analyzer uses the keyword tokenizer with a lowercase filter, so each
                // text value is indexed as one lowercased token and matches as a whole value,
                // ignoring case.
                Settings settings = Settings.builder().
                        put("index.number_of_shards", 1).
                        put("index.mapping.total_fields.limit", 50000).
                        put("index.translog.durability", "async").
                        put("index.number_of_replicas", 0).
                        put("index.analysis.analyzer.default.type", "custom").
                        put("index.analysis.analyzer.default.tokenizer", "keyword").
                        put("index.analysis.analyzer.default.filter", "lowercase").
                        build();
                request.settings(settings);
                CreateIndexResponse createIndexResponse = restHighLevelClient.indices().create(request);
                indexCreated = true;
                logger.debug(createIndexResponse.toString());
            }

        } catch (Exception e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IndexCreationError);
        }

        return indexCreated;
    }

    /**
     * Unlike the other methods, this lets an IOException propagate unwrapped; createIndex wraps
     * it.
     */
    public boolean isIndexExists(String index) throws IOException {
        GetIndexRequest request = new GetIndexRequest();
        request.indices(index);
        return restHighLevelClient.indices().exists(request);
    }

    @Override
    public void deleteIndex() throws StoreConnectionException {
        try {
            DeleteIndexRequest indexRequest = new DeleteIndexRequest(index);
            AcknowledgedResponse delete = restHighLevelClient.indices().delete(indexRequest);
            if (!delete.isAcknowledged()) {
                throw new StoreConnectionException("Index Deletion not acknowledged: Index Name: " + index, StoreConnectionException.ERROR_CODE.DeleteUnsuccessful);
            } else
                logger.debug("Index Deleted Successfully: Index Name: " + index);
        } catch (IOException e) {
            logger.error("Index Not found  ... indexName" + index);
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IndexNotFoundException);
        }
    }

    @Override
    public void deleteEntity(String id) throws StoreConnectionException {
        DeleteRequest deleteRequest = new DeleteRequest(index, type, id);
        try {
            restHighLevelClient.delete(deleteRequest);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.DeleteUnsuccessful);
        }
    }

    @Override
    public void deleteEntityList(List<String> ids) throws StoreConnectionException {
        for (String entity : ids) {
            deleteEntity(entity);
        }
    }

    // Create the Processor instance.
    private void createBulkProcessor() {
        // afterBulk runs when each batch completes and is the only path by which bulk failures
        // reach this instance; beforeBulk does nothing.
        BulkProcessor.Listener listener = new BulkProcessor.Listener() {

            @Override
            public void beforeBulk(long executionId,
                                   BulkRequest request) {
            }

            @Override
            public void afterBulk(long executionId,
                                  BulkRequest request,
                                  BulkResponse response) {
                // Item-level failures in a returned response set the flag and keep the combined
                // failure message; a later failing batch overwrites the message.
                if (response.hasFailures()) {
                    ElasticConnection.this.errorOccurredInBulkCommit = true;
                    ElasticConnection.this.errorMessageInBulkCommit = response.buildFailureMessage();
                }
            }

            @Override
            public void afterBulk(long executionId,
                                  BulkRequest request,
                                  Throwable throwable) {
                // Covers a whole request failing, such as a lost connection; the stored message
                // includes the stack trace.
                ElasticConnection.this.errorOccurredInBulkCommit = true;
                ElasticConnection.this.errorMessageInBulkCommit = String.format("%s\n,Details:%s", throwable.getMessage(), Arrays.toString(throwable.getStackTrace()));
            }
        };
        // Connects the processor to the client's asynchronous bulk call, which completes the
        // listener above.
        BiConsumer<BulkRequest, ActionListener<BulkResponse>> bulkConsumer =
                (request, bulkListener) -> restHighLevelClient.bulkAsync(request, bulkListener);

        // A batch is sent once 100 actions or 2 GB are queued, whichever comes first. No flush
        // interval is set, so a smaller remainder waits for flush() or close(). With no concurrent
        // requests, a batch is sent and answered before the call that sends it returns.
        bulkProcessor = BulkProcessor.builder(bulkConsumer, listener)
                .setConcurrentRequests(0)
                .setBulkActions(100)
                .setBulkSize(new ByteSizeValue(2L, ByteSizeUnit.GB))
                .build();

    }

    @Override
    public void flush() {
        // Sends any queued actions now instead of waiting for the 100-action threshold.
        bulkProcessor.flush();
    }

    @Override
    public void refreshIndex() {
        // A refresh makes recently indexed documents visible to search. An IOException is rethrown
        // as a RuntimeException carrying only its message, since this method declares no checked
        // exception.
        RefreshRequest request = new RefreshRequest(index);
        try {
            restHighLevelClient.indices().refresh(request);
        } catch (IOException e) {
            throw new RuntimeException("Exception in refreshIndex : " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // Closing the BulkProcessor flushes queued actions before stopping it; the client itself
        // is not closed here.
        bulkProcessor.close();
    }

    /**
     * Records queued by the bulk paths since construction, not records confirmed by the cluster.
     */
    public long getTotalRecordCount() {
        return totalRecordCount;
    }

    /**
     * DFS_QUERY_THEN_FETCH gathers term statistics from all shards before scoring, so relevance is
     * computed consistently. Any status error from the cluster is reported with the
     * IndexNotFoundException code, and other IO errors as ExecuteQueryException.
     */
    @Override
    public List<T> executeQuery(String searchQuery, int startIndex, int recordCount, String filterListJson, Class<T> valueType, String[] searchFields) throws StoreConnectionException {
        SearchRequest searchRequest = new SearchRequest(index != null ? index: alias);
        searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
        SearchSourceBuilder builder = createSearchBuilder(searchQuery, startIndex, recordCount, filterListJson, searchFields);
        searchRequest.source(builder);
        try {
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            return executeBuilder(valueType, searchResponse);

        } catch (ElasticsearchStatusException e) {
            throw new StoreConnectionException(e.getMessage(), StoreConnectionException.ERROR_CODE.IndexNotFoundException);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.ExecuteQueryException);
        }
    }

    /**
     * Reads each hit's _source into valueType in hit order; the first unreadable hit aborts the
     * whole result.
     */
    private List<T> executeBuilder(Class<T> valueType, SearchResponse response) throws StoreConnectionException {
        Iterator<SearchHit> iterator = getSearchHitIterator(response);
        List<T> entityList = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        while (iterator.hasNext()) {
            SearchHit hit = iterator.next();
            try {
                entityList.add(mapper.readValue(hit.getSourceAsString(), valueType));
            } catch (IOException e) {
                throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
            }
        }
        return entityList;
    }

    private Iterator<SearchHit> getSearchHitIterator(SearchResponse response) throws StoreConnectionException {
        return response.getHits().iterator();
    }

    /**
     * Collects every document whose key lies in [from, to], inclusive, paging 100 at a time with a
     * 60-second scroll keep-alive renewed on each fetch. For example, 250 matches arrive as the
     * initial 100, then scrolls returning 100, 50 and 0, after which the loop stops. Because it is
     * a do-while, one scroll request is sent even when the first page is empty, and the scroll
     * context is cleared at the end.
     */
    @Override
    public List<T> executeScrollQueryOnRange(String key, long from, long to, Class<T> valueType) throws StoreConnectionException {
        List<T> entityList = new ArrayList<T>();
        RangeQueryBuilder rqb = QueryBuilders.rangeQuery(key);
        rqb.gte(from);
        rqb.lte(to);
        SearchRequest searchRequest = new SearchRequest(index != null ? index: alias);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(rqb);
        sourceBuilder.size(100);
        searchRequest.scroll(new TimeValue(60000));
        searchRequest.source(sourceBuilder);
        SearchResponse scrollResp = null;
        try {
            scrollResp = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
        }
        ObjectMapper mapper = new ObjectMapper();
        do {
            for (SearchHit hit : scrollResp.getHits().getHits()) {
                try {
                    entityList.add(mapper.readValue(hit.getSourceAsString(), valueType));
                } catch (IOException e) {
                    throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
                }
            }
            SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollResp.getScrollId());
            scrollRequest.scroll(TimeValue.timeValueSeconds(60));
            try {
                scrollResp = restHighLevelClient.searchScroll(scrollRequest);
            } catch (IOException e) {
                throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
            }
        } while(scrollResp.getHits().getHits().length != 0);
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(scrollResp.getScrollId());
        try {
            restHighLevelClient.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
        }
        return entityList;
    }

    /**
     * Matches the value as an exact phrase on key and returns at most 1000 hits, with no paging
     * beyond that.
     */
    @Override
    public List<T> executeQuery(String key, Object value, Class valueType) throws StoreConnectionException {
        SearchRequest searchRequest = new SearchRequest(index != null ? index: alias);
        searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
        SearchSourceBuilder searchBuilder = new SearchSourceBuilder();
        searchBuilder.size(1000);
        searchBuilder.query(QueryBuilders.matchPhraseQuery(key, value));
        searchRequest.source(searchBuilder);
        try {
            SearchResponse response = restHighLevelClient.search(searchRequest);
            return executeBuilder(valueType, response);
        } catch (ElasticsearchStatusException e) {
            throw new StoreConnectionException(e.getMessage(), StoreConnectionException.ERROR_CODE.IndexNotFoundException);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.ExecuteQueryException);
        }
    }

    /**
     * Uses one filters aggregation with a keyed filter per bucket name, each combining the built
     * query with "type:" plus the name. For example, buckets ["Table","Column"] give a map with
     * those two keys and their matching document counts. The request sets no main query, so each
     * bucket count depends only on its own filter.
     */
    @Override
    public Map<String, Long> executeAggregateBucketCount(String search, String filterListJson, List<String> buckets) throws StoreConnectionException {
        SearchRequest searchRequest = new SearchRequest(index != null ? index: alias);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        String searchQuery = createElasticQuery(search, filterListJson);
        List<FiltersAggregator.KeyedFilter> keyedFilterList = new ArrayList<FiltersAggregator.KeyedFilter>();
        for (String name : buckets) {
            QueryStringQueryBuilder qsqb = QueryBuilders.queryStringQuery(searchQuery + " AND " + "type:" + name);
            boostEntityFields(qsqb);
            keyedFilterList.add(new FiltersAggregator.KeyedFilter(name, qsqb));

        }
        FiltersAggregationBuilder aggregation =
                AggregationBuilders
                        .filters("agg", keyedFilterList.toArray(new FiltersAggregator.KeyedFilter[keyedFilterList.size()]));

        searchSourceBuilder.aggregation(aggregation);
        searchRequest.source(searchSourceBuilder);
        SearchResponse sr = null;
        try {
            sr = restHighLevelClient.search(searchRequest);
        } catch (ElasticsearchStatusException e) {
            throw new StoreConnectionException(e.getMessage(), StoreConnectionException.ERROR_CODE.IndexNotFoundException);
        } catch (IOException e) {
            throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
        }

        Filters agg = sr.getAggregations().get("agg");

        Map<String, Long> entityCount = new HashMap<String, Long>();
        for (Filters.Bucket entry : agg.getBuckets()) {
            entityCount.put(entry.getKeyAsString(), entry.getDocCount());
        }
        return entityCount;
    }

    @Override
    public Map<String, Long> executeAggregateTerms(String name, String searchTerm, String filterListJson) throws StoreConnectionException {
        // Combines the column and table filter definitions so the requested field's declared type
        // can be looked up.
        List<EntityFilters> entityFiltersList = EntityFilters.getFilters(DiscoveryEntities.SEARCHABLE_ENTITY.Column.toString());
        List<EntityFilters> tableEntityFiltersList = EntityFilters.getFilters(DiscoveryEntities.SEARCHABLE_ENTITY.Table.toString());
        entityFiltersList.addAll(tableEntityFiltersList);
        EntityFilters entityFilters = null;
        // A null name skips all work, and the method returns null.
        if (name != null) {
            for (EntityFilters e : entityFiltersList) {
                if (e.getFieldName().equals(name)) {
                    entityFilters = e;
                    break;
                }
            }
            // String fields are aggregated on their .keyword subfield so buckets hold exact
            // values, for example "name" becomes "name.keyword". A name already containing
            // ".keyword" is left alone, and so is a name that is in neither filter list.
            if (entityFilters != null && (entityFilters.getFieldType().equals("string") || entityFilters.getFieldType().equals("list_string")) && !name.contains(".keyword"))
                name = name + ".keyword";
            // Returns at most the 100 most frequent values, and only values present in at least
            // one matching document.
            TermsAggregationBuilder aggregation =
                    AggregationBuilders
                            .terms("entity").field(name).minDocCount(1).size(100);

            String searchQuery = createElasticQuery(searchTerm, filterListJson);
            QueryStringQueryBuilder qsqb = QueryBuilders.queryStringQuery(searchQuery);
            // A single unkeyed filter wraps the query, so the terms sub-aggregation counts only
            // matching documents; fetchSource(false) leaves _source out of the returned hits.
            FiltersAggregationBuilder filtersAggregationBuilder = AggregationBuilders
                    .filters("agg", qsqb);
            SearchRequest searchRequest = new SearchRequest(index != null ? index: alias);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            filtersAggregationBuilder.subAggregation(aggregation);
            searchSourceBuilder.aggregation(filtersAggregationBuilder);
            searchSourceBuilder.fetchSource(false);
            searchRequest.source(searchSourceBuilder);
            SearchResponse sr;
            try {
                sr = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            } catch (ElasticsearchStatusException e) {
                throw new StoreConnectionException(e.getMessage(), StoreConnectionException.ERROR_CODE.IndexNotFoundException);
            } catch (IOException e) {
                throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
            }

            Filters agg = sr.getAggregations().get("agg");
            Map<String, Long> entityCount = new HashMap<String, Long>();
            // An unkeyed filters aggregation built from one query has exactly one bucket, so index
            // 0 holds the terms result.
            Terms entityAgg = agg.getBuckets().get(0).getAggregations().get("entity");
            for (Terms.Bucket entry : entityAgg.getBuckets()) {
                entityCount.put(entry.getKeyAsString(), entry.getDocCount());
            }
            return entityCount;
        }
        return null;
    }


    /**
     * Name matches weigh 7, semantic type 5 and tags 3. Listing fields also limits query-string
     * terms without an explicit field to these three, while clauses such as type:X still hit their
     * own field.
     */
    private void boostEntityFields(QueryStringQueryBuilder qsqb) {
        qsqb.field("name", 7);
        qsqb.field("properties.semanticType.value", 5);
        qsqb.field("properties.tags", 3);
    }

    /**
     * from + size is capped at 10000. For example, startIndex 9950 with recordCount 100 becomes
     * size 50, and startIndex 10000 passes the check with size 0.
     */
    private SearchSourceBuilder createSearchBuilder(String search, int startIndex, int recordCount, String filterListJson, String[] fields) throws StoreConnectionException {
        SearchSourceBuilder builder = new SearchSourceBuilder();
        if (startIndex > 10000) {
            throw new StoreConnectionException("Start index should be less than 10000", StoreConnectionException.ERROR_CODE.RecordCountException);
        }
        if ((startIndex + recordCount) > 10000) {
            recordCount = 10000 - startIndex;
        }
        builder.from(startIndex);
        builder.size(recordCount);
        if (fields != null && fields.length > 0) {
            // When source filtering is requested, "@type" and "properties.@type" are always kept.
            // For example ["name"] becomes ["name","@type","properties.@type"].
            fields = Arrays.copyOf(fields, fields.length + 2);
            fields[fields.length - 2] = "@type";
            fields[fields.length - 1] = "properties.@type";

            builder.fetchSource(fields, null);
        }
        String searchQuery = createElasticQuery(search, filterListJson);
        logger.debug(searchQuery);
        QueryStringQueryBuilder qsqb = QueryBuilders.queryStringQuery(searchQuery);
        boostEntityFields(qsqb);
        builder.query(qsqb);
        return builder;
    }

    /**
     * Always includes a searchable EQ "true" criterion. It is added to parsed criteria unless an
     * equal one is already present, and it is the only criterion when filterListJson is null or
     * empty.
     */
    private AggregateFilterCriteria getAggregateFilterCriteria(String filterListJson) throws StoreConnectionException {
        AggregateFilterCriteria aggregateCriteria;
        SimpleFilterCriteria simpleFilterCriteria=new SimpleFilterCriteria();
        simpleFilterCriteria.setPrimaryOperand(new PrimaryOperand("searchable"));
        List<String> valueList=new ArrayList<>();
        valueList.add("true");
        simpleFilterCriteria.setSecondaryOperand(new SecondaryOperand(valueList));
        simpleFilterCriteria.setOperator(Operator.EQ);
        List<FilterCriteria> filterCriteriaList=null;
        ObjectMapper mapper = new ObjectMapper();
        if (StringUtils.isNotEmpty(filterListJson)) {
            try {
                aggregateCriteria= mapper.readValue(filterListJson, AggregateFilterCriteria.class);
            } catch (IOException e) {
                throw new StoreConnectionException(e, StoreConnectionException.ERROR_CODE.IOException);
            }
            filterCriteriaList = aggregateCriteria.getFilterCriteriaList();
            // contains relies on equals in the criteria classes, so whether an existing criterion
            // counts as a duplicate depends on those implementations.
            if(!filterCriteriaList.contains(simpleFilterCriteria))
                filterCriteriaList.add(simpleFilterCriteria);
        }else{
            aggregateCriteria=new AggregateFilterCriteria();
            filterCriteriaList=new ArrayList<>();
            filterCriteriaList.add(simpleFilterCriteria);
        }
        aggregateCriteria.setFilterCriteriaList(filterCriteriaList);

        return aggregateCriteria;
    }

    /**
     * A null or empty search becomes "*", matching every document; other input has reserved
     * characters escaped before Constant.getQueryString formats it. The criteria's string form is
     * then appended after " AND ", so the searchable-is-true condition is always part of the
     * query.
     */
    private String createElasticQuery(String search, String filterListJson) throws StoreConnectionException {
        String elasticQuery = search;
        if (elasticQuery == null || elasticQuery.isEmpty())
            elasticQuery = "*";
        else
            elasticQuery = Constant.getQueryString(ESStringUtil.escapeESReservedCharacters(search));

        AggregateFilterCriteria aggregateCriteria = getAggregateFilterCriteria(filterListJson);
        // getAggregateFilterCriteria always returns an object or throws, so this branch runs on
        // every call.
        if(aggregateCriteria!=null) {
            String escapedString = aggregateCriteria.toString();
            elasticQuery += " AND " + escapedString;
        }
        return elasticQuery;
    }
}
