package com.pb.spectrum.discovery.common;

import com.pb.spectrum.discovery.common.constants.DiscoveryEntities;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter that clients offer for an entity type: a document field (dotted when nested) and its
 * type, "string" or "list_string".
 */
public class EntityFilters {
    private final String fieldName;
    private final String fieldType;

    public EntityFilters(String fieldName, String fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * A new list on each call: All filters on the type, each entity type on the name, and a Column
     * on its tags too.
     */
    public static List<EntityFilters> getFilters(String entityType) {
        List<EntityFilters> filters = new ArrayList<EntityFilters>();
        if (DiscoveryEntities.SEARCHABLE_ENTITIES_LIST.All.toString().equals(entityType)) {
            filters.add(new EntityFilters("type", "string"));
        } else {
            filters.add(new EntityFilters("name", "string"));
        }
        if (DiscoveryEntities.SEARCHABLE_ENTITY.Column.toString().equals(entityType)) {
            filters.add(new EntityFilters("properties.tags", "list_string"));
        }
        return filters;
    }
}
