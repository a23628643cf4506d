package com.pb.spectrum.discovery.common.configuration;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedHashMap;

/**
 * One discovered item (a Connection, Table or Column), stored in its connection's index behind the
 * "discovery" alias. Properties that name their class in "@type", as TableProperty does, are read
 * back as that class; others as a plain map.
 */
public class Entity {
    private String id;
    private String name;
    private String type;
    private boolean searchable;
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type",
            defaultImpl = LinkedHashMap.class)
    @JsonSubTypes(@JsonSubTypes.Type(TableProperty.class))
    private Object properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public Object getProperties() {
        return properties;
    }

    public void setProperties(Object properties) {
        this.properties = properties;
    }
}
