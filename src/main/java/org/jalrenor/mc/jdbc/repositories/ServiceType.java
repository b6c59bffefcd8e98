package org.jalrenor.mc.jdbc.repositories;

/**
 * The service of a JPD that a token opens.
 */
public enum ServiceType {
    ACCESS,
    ARTIFACTORY,
    XRAY
}
