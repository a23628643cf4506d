/*
 * Carries a user's search term together with paging values for one search request. The start index
 * and record count are read through a nested paging holder that starts at index 0 with 10000
 * records. The outer class and the holder are both Serializable, so a query and its paging values
 * travel together through Java serialization.
 */
package com.pb.spectrum.discovery.metadatastore.restclient.configuration;

import java.io.Serializable;

/**
 * Search Query object which holds search term specified by the user and pagination details.
 */
public class SearchQuery implements Serializable{
    /**
     * Has no default, so it stays null until setSearchTerm is called.
     */
    private String searchTerm;
    
    /**
     * Starts with the defaults. getStartIndex and getRecordCount read through it.
     */
    private PaginationInfo paginationInfo = new PaginationInfo();
       
    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public PaginationInfo getPaginationInfo() {
        return paginationInfo;
    }

    public void setPaginationInfo(PaginationInfo paginationInfo) {
        this.paginationInfo = paginationInfo;
    }

    /**
     * Delegates to the paging holder; if setPaginationInfo was given null, this and getRecordCount
     * throw NullPointerException.
     */
    public int getStartIndex() {
        return paginationInfo.getStartIndex();
    }
    
    public int getRecordCount() {
        return paginationInfo.getRecordCount();
    }

    /**
     * Pagination information.
     */
    private class PaginationInfo implements Serializable {
        private int startIndex = 0;
        /**
         * Same page size that the search runtime falls back to when a request asks for zero or
         * fewer records.
         */
        private int recordCount = 10000;

        public PaginationInfo() {
        }

        public int getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getRecordCount() {
            return recordCount;
        }

        public void setRecordCount(int recordCount) {
            this.recordCount = recordCount;
        }
        
    }
}
