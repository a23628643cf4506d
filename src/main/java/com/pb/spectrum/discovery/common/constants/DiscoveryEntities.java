package com.pb.spectrum.discovery.common.constants;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryEntities {

    /**
     * The entity types that are searched and counted.
     */
    public enum SEARCHABLE_ENTITY {
        Connection, Table, Column
    }

    /**
     * The choices a client offers: All, then each searchable entity type.
     */
    public enum SEARCHABLE_ENTITIES_LIST {
        All, Connection, Table, Column
    }

    /**
     * Returns the names of all SEARCHABLE_ENTITY values, in enum order.
     */
    public static List<String> getSearchableEntity() {
        List<String> entities = new ArrayList<String>();
        for (SEARCHABLE_ENTITY entity : SEARCHABLE_ENTITY.values()) {
            entities.add(entity.toString());
        }
        return entities;
    }
}
