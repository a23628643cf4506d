/*
 * Holds an entity type and its named counts. The /dashboardInfo answer in the service test has
 * this shape, with one entry per searchable type in enum order and "discoveredCount" in
 * properties.
 */
package com.pb.spectrum.discovery.metadatastore.restclient.configuration;

import java.util.Map;

/**
 * The dashboard entry of one entity type, e.g. its "discoveredCount".
 */
public class DashboardInfo {
    private String type;
    private Map<String, Long> properties;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Long> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Long> properties) {
        this.properties = properties;
    }
}
