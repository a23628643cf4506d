package com.pb.spectrum.discovery.common.configuration;

import java.util.Map;

/**
 * Maps each connection to the index that holds its entities. Stored once, under the id
 * 65bfde80-3606-4e81-befc-fcef0c6ce8fd in discovery_searchquery_index.
 */
public class ConnectionIndexEntity {
    private Map<String, String> connectionNameIndexMap;

    public Map<String, String> getConnectionNameIndexMap() {
        return connectionNameIndexMap;
    }

    public void setConnectionNameIndexMap(Map<String, String> connectionNameIndexMap) {
        this.connectionNameIndexMap = connectionNameIndexMap;
    }
}
