package com.pb.spectrum.api.remoting;

/**
 * Stand-in for the host platform's remoting node filter.
 */
public enum NodeFilter {
	Runtime
}
