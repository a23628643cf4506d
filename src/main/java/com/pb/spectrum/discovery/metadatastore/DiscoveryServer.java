/*
 * Builds the running service from one Elasticsearch client up. Three store managers share one
 * StoreConnectionFactory, the search and configuration managers are given those store managers,
 * two runtime managers are given the search and configuration managers, and the two REST resources
 * are given the runtime managers. Every link is made through a setter before the server starts, so
 * the resources are fully wired when the first request arrives. start returns the JDK HTTP server
 * that Jersey creates, bound to the loopback address. connect can also be called on its own, so a
 * caller can reach the same store without starting a service.
 */
package com.pb.spectrum.discovery.metadatastore;

import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnectionFactory;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.ElasticConnectionFactory;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.ConfigurationManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.SearchManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.SearchQueryConfigurationManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreAliasQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManagerImpl;
import com.pb.spectrum.discovery.metadatastore.runtime.DiscoveryConfigurationManagerImpl;
import com.pb.spectrum.discovery.metadatastore.runtime.DiscoverySearchManagerImpl;
import com.pb.spectrum.discovery.metadatastore.webservice.DiscoveryConfigurationManagerService;
import com.pb.spectrum.discovery.metadatastore.webservice.DiscoverySearchManagerService;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.Collections;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Starts the service: creates the managers, joins them by their setters and publishes the two REST
 * services on 127.0.0.1. Settings: the system properties elasticsearch.url (default
 * http://127.0.0.1:9200) and port (default 8080).
 */
public class DiscoveryServer {

    /**
     * Integer.getInteger reads the system property "port" as a decimal number; a property that is
     * missing or not a number gives 8080.
     */
    public static void main(String[] args) throws StoreConnectionException {
        start(System.getProperty("elasticsearch.url", "http://127.0.0.1:9200"), Integer.getInteger("port", 8080));
    }

    /**
     * The store connections, all on one client of the Elasticsearch at that URL.
     */
    public static StoreConnectionFactory connect(String elasticsearchUrl) {
        ElasticConnectionFactory elasticConnectionFactory = new ElasticConnectionFactory();
        elasticConnectionFactory.setElasticClient(new RestHighLevelClient(RestClient.builder(HttpHost.create(elasticsearchUrl))));
        StoreConnectionFactory storeConnectionFactory = new StoreConnectionFactory();
        // The map has the single key "ELASTIC". Collections.singletonMap is immutable, so no other
        // store kind can be added to this map later.
        storeConnectionFactory.setConnectionFactoryMap(Collections.singletonMap("ELASTIC", elasticConnectionFactory));
        return storeConnectionFactory;
    }

    public static HttpServer start(String elasticsearchUrl, int port) throws StoreConnectionException {
        // connect builds a new client on each call, so two starts with the same URL use separate
        // clients.
        StoreConnectionFactory storeConnectionFactory = connect(elasticsearchUrl);
        // All three store managers get the same factory, and through it the same client.
        StoreAliasQueryManagerImpl storeAliasQueryManager = new StoreAliasQueryManagerImpl();
        storeAliasQueryManager.setStoreConnectionFactory(storeConnectionFactory);
        StoreIndexQueryManagerImpl storeIndexQueryManager = new StoreIndexQueryManagerImpl();
        storeIndexQueryManager.setStoreConnectionFactory(storeConnectionFactory);
        StorePersistenceManagerImpl storePersistenceManager = new StorePersistenceManagerImpl();
        storePersistenceManager.setStoreConnectionFactory(storeConnectionFactory);

        // Only the search query configuration manager is given the persistence manager; the search
        // manager gets just the alias query manager, and the configuration manager gets the alias
        // and index query managers.
        SearchManagerImpl searchManager = new SearchManagerImpl();
        searchManager.setStoreAliasQueryManager(storeAliasQueryManager);
        ConfigurationManagerImpl configurationManager = new ConfigurationManagerImpl();
        configurationManager.setStoreAliasQueryManager(storeAliasQueryManager);
        configurationManager.setStoreIndexQueryManager(storeIndexQueryManager);
        SearchQueryConfigurationManagerImpl searchQueryConfigurationManager = new SearchQueryConfigurationManagerImpl();
        searchQueryConfigurationManager.setStoreIndexQueryManager(storeIndexQueryManager);
        searchQueryConfigurationManager.setStorePersistenceManager(storePersistenceManager);

        // Both runtime managers are given the same search query configuration manager instance, so
        // they share whatever state it holds.
        DiscoverySearchManagerImpl discoverySearchManager = new DiscoverySearchManagerImpl();
        discoverySearchManager.setSearchManager(searchManager);
        discoverySearchManager.setSearchQueryConfigurationManager(searchQueryConfigurationManager);
        DiscoveryConfigurationManagerImpl discoveryConfigurationManager = new DiscoveryConfigurationManagerImpl();
        discoveryConfigurationManager.setConfigurationManager(configurationManager);
        discoveryConfigurationManager.setSearchQueryConfigurationManager(searchQueryConfigurationManager);

        // Instances rather than classes are registered below, so Jersey serves these wired objects
        // instead of building new, unwired ones.
        DiscoverySearchManagerService discoverySearchManagerService = new DiscoverySearchManagerService();
        discoverySearchManagerService.setDiscoverySearchProvider(discoverySearchManager);
        DiscoveryConfigurationManagerService discoveryConfigurationManagerService = new DiscoveryConfigurationManagerService();
        discoveryConfigurationManagerService.setDiscoveryConfigurationProvider(discoveryConfigurationManager);
        return JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"),
                new ResourceConfig().register(discoverySearchManagerService).register(discoveryConfigurationManagerService));
    }
}
