package com.pb.spectrum.discovery.common.configuration;

/**
 * A foreign key of a table: the table it references, by name and entity id.
 */
public class DiscoveryForeignKeyMetadata {
    private String referenceTableName;
    private String referenceTableId;

    public DiscoveryForeignKeyMetadata() {
    }

    public DiscoveryForeignKeyMetadata(String referenceTableName, String referenceTableId) {
        this.referenceTableName = referenceTableName;
        this.referenceTableId = referenceTableId;
    }

    public String getReferenceTableName() {
        return referenceTableName;
    }

    public String getReferenceTableId() {
        return referenceTableId;
    }
}
