/*
 * Holds the values that one simple criterion accepts; SimpleFilterCriteria quotes, escapes and
 * joins them with OR.
 */
package com.pb.spectrum.discovery.common.Filter;

import java.util.List;

/**
 * The values that a criterion accepts.
 */
public class SecondaryOperand {
    private List<String> values;

    public SecondaryOperand() {
    }

    public SecondaryOperand(List<String> values) {
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }
}
