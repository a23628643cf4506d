/*
 * Starts, once per JVM in its static block, an embedded Elasticsearch node and the full service on
 * top of it, each on a free port. Tests then get the store URL, a connection factory and a
 * persistence manager on that node, plus HTTP helpers that call the service. Every test class
 * shares the same node, so a test calls clear() first.
 */
package com.pb.spectrum.discovery.metadatastore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.elasticsearch.ElasticsearchServer;
import com.pb.spectrum.discovery.metadatastore.datastore.StoreConnectionFactory;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManagerImpl;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.elasticsearch.core.internal.io.IOUtils;
import org.elasticsearch.node.Node;

/**
 * One Elasticsearch node and one service for all tests of this JVM, each on a free port.
 */
public class TestServices {
    /**
     * Set in the static block from the http.port setting that the started node reports.
     */
    public static final String ELASTIC_URL;
    public static final StoreConnectionFactory FACTORY;
    public static final StorePersistenceManagerImpl STORE = new StorePersistenceManagerImpl();
    private static final String SERVICE_URL;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        try {
            // The node keeps its data in a fresh temporary directory, so each JVM starts with an
            // empty store.
            Node node = ElasticsearchServer.start(freePort(), Files.createTempDirectory("es").toString());
            // The shutdown hook closes the node when the JVM exits; closeWhileHandlingException
            // swallows any error from that close.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> IOUtils.closeWhileHandlingException(node)));
            ELASTIC_URL = "http://127.0.0.1:" + node.settings().get("http.port");
            int port = freePort();
            DiscoveryServer.start(ELASTIC_URL, port);
            SERVICE_URL = "http://127.0.0.1:" + port + "/configuration/discovery";
            // A second factory with its own client, apart from the one inside the running service;
            // tests write through it directly.
            FACTORY = DiscoveryServer.connect(ELASTIC_URL);
            STORE.setStoreConnectionFactory(FACTORY);
        } catch (Exception e) {
            // A failure here makes class initialization fail, so every test that touches
            // TestServices fails with it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed before the number is
     * returned, so the port is free to bind.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Deletes every index. */
    public static void clear() throws Exception {
        // The response status is not checked, so clearing an already empty store does not fail the
        // test.
        HTTP.send(HttpRequest.newBuilder(URI.create(ELASTIC_URL + "/_all")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Calls the service; the path is below /configuration/discovery. */
    public static HttpResponse<String> call(String method, String path) throws Exception {
        // method() with noBody sends any verb without a body, so the same helper serves GET and
        // the other verbs.
        HttpRequest request = HttpRequest.newBuilder(URI.create(SERVICE_URL + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** GETs the path and reads the JSON answer, which must come with 200. */
    public static JsonNode get(String path) throws Exception {
        HttpResponse<String> response = call("GET", path);
        // Any status but 200 fails the test, with the path, the status and the body in the
        // message.
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return new ObjectMapper().readTree(response.body());
    }

    /**
     * Builds an Entity with all five fields set; properties may be null or a map.
     */
    public static Entity entity(String id, String name, String type, boolean searchable, Object properties) {
        Entity entity = new Entity();
        entity.setId(id);
        entity.setName(name);
        entity.setType(type);
        entity.setSearchable(searchable);
        entity.setProperties(properties);
        return entity;
    }
}
