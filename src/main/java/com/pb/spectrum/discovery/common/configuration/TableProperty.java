/*
 * Lists the foreign keys of a table and writes an "@type" of "TableProperty" beside them, which
 * lets Entity read its properties back as this class rather than as a plain map.
 */
package com.pb.spectrum.discovery.common.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The properties of a Table entity.
 */
public class TableProperty {
    private List<DiscoveryForeignKeyMetadata> foreignKeys;

    public List<DiscoveryForeignKeyMetadata> getForeignKeys() {
        return foreignKeys;
    }

    public void setForeignKeys(List<DiscoveryForeignKeyMetadata> foreignKeys) {
        this.foreignKeys = foreignKeys;
    }

    @JsonProperty("@type")
    public String getTypeName() {
        return "TableProperty";
    }
}
