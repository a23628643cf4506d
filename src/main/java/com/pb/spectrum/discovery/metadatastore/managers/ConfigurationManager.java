/*
 * Read-only dashboard and discovery-status queries over the metadata store, with store failures
 * reported as DiscoveryConfigurationException.
 */
package com.pb.spectrum.discovery.metadatastore.managers;

import com.pb.spectrum.discovery.metadatastore.exception.DiscoveryConfigurationException;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.DashboardInfo;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.util.List;

public interface ConfigurationManager {

	public List<DashboardInfo> getDashboardInfo() throws DiscoveryConfigurationException;
	public SearchResult getDiscoveryStatus() throws DiscoveryConfigurationException;
	/**
	 * Status of one connection entity, found by its id, together with entity counts taken from
	 * that connection's own index.
	 */
	SearchResult getDiscoveryStatus(String connectionEntityId) throws DiscoveryConfigurationException;
}
