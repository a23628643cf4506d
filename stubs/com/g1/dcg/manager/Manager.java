package com.g1.dcg.manager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host platform's annotation: marks a REST web bean that the host publishes.
 * Here DiscoveryServer publishes them.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Manager {
}
