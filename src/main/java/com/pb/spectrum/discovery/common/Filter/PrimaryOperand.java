package com.pb.spectrum.discovery.common.Filter;

/**
 * The document field that a criterion tests; nested fields are dotted.
 */
public class PrimaryOperand {
    private String name;

    public PrimaryOperand() {
    }

    public PrimaryOperand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
