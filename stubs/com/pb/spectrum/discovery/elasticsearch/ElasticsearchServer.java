package com.pb.spectrum.discovery.elasticsearch;

import java.util.Arrays;

import org.elasticsearch.analysis.common.CommonAnalysisPlugin;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Stand-in for the Elasticsearch server that the host runs: the real Elasticsearch 6.8.12 node,
 * in this JVM, on 127.0.0.1. Arguments: the HTTP port and the data folder. It runs until the
 * process is stopped.
 */
public class ElasticsearchServer extends Node {

    public ElasticsearchServer(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Arrays.asList(Netty4Plugin.class, CommonAnalysisPlugin.class), true);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }

    public static Node start(int port, String dataFolder) throws NodeValidationException {
        Settings settings = Settings.builder()
                .put("path.home", dataFolder)
                .put("http.port", port)
                .put("network.host", "127.0.0.1")
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                .build();
        return new ElasticsearchServer(settings).start();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        // The node's threads are daemons: this thread keeps the process alive.
        Thread.currentThread().join();
    }
}
