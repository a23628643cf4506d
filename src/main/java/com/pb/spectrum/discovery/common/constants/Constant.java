package com.pb.spectrum.discovery.common.constants;

public class Constant {

    /**
     * Matches values that contain the escaped term. Values are indexed as one lowercase token each,
     * so the term is wrapped in wildcards.
     */
    public static String getQueryString(String escapedTerm) {
        return "*" + escapedTerm + "*";
    }
}
