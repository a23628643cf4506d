package com.pb.spectrum.discovery.common.configuration;

/**
 * A saved or recent search: its name or term, and its query.
 */
public class SavedSearchQueryProperty {
    private String savedSearchId;
    private String savedSearch;

    public String getSavedSearchId() {
        return savedSearchId;
    }

    public void setSavedSearchId(String savedSearchId) {
        this.savedSearchId = savedSearchId;
    }

    public String getSavedSearch() {
        return savedSearch;
    }

    public void setSavedSearch(String savedSearch) {
        this.savedSearch = savedSearch;
    }
}
