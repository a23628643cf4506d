package com.pb.spectrum.discovery.common.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one document that holds the saved and the recent searches, each a map of name or term to
 * its query, oldest first.
 */
public class SearchEntity {
    private String id = "c899aeea-9205-4e10-95f3-240a00b03042";
    private Map<String, String> searchQueriesSaved = new LinkedHashMap<String, String>();
    private Map<String, String> searchQueriesRecent = new LinkedHashMap<String, String>();

    public String getId() {
        return id;
    }

    public Map<String, String> getSearchQueriesSaved() {
        return searchQueriesSaved;
    }

    public void setSearchQueriesSaved(Map<String, String> searchQueriesSaved) {
        this.searchQueriesSaved = searchQueriesSaved;
    }

    public Map<String, String> getSearchQueriesRecent() {
        return searchQueriesRecent;
    }

    public void setSearchQueriesRecent(Map<String, String> searchQueriesRecent) {
        this.searchQueriesRecent = searchQueriesRecent;
    }
}
