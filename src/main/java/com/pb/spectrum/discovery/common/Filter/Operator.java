/*
 * The comparison that a simple criterion applies; EQ is its only value.
 */
package com.pb.spectrum.discovery.common.Filter;

public enum Operator {
    EQ
}
