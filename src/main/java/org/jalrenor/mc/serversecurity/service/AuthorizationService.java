/*
 * Decides admin access from a Spring Security Authentication by looking for the ROLE_ADMIN
 * authority, and throws JAX-RS exceptions that become 401 or 403 responses.
 */
package org.jalrenor.mc.serversecurity.service;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotAuthorizedException;

import org.springframework.security.core.Authentication;

public class AuthorizationService {

    public static final String ADMIN_AUTHORITY = "ROLE_ADMIN";

    /**
     * Returns for an authenticated admin; answers 401 without authentication and 403 for anyone
     * else.
     */
    public void assertAdmin(Authentication authentication) {
        if (authentication == null || !authentication.isAuthenticated()) {
            // The string becomes the WWW-Authenticate challenge of the 401 response.
            throw new NotAuthorizedException("Basic realm=\"mc\"");
        }
        // The comparison is exact and case-sensitive, and an empty authority collection also ends
        // in 403.
        if (authentication.getAuthorities().stream().noneMatch(a -> ADMIN_AUTHORITY.equals(a.getAuthority()))) {
            throw new ForbiddenException("Admin rights are required");
        }
    }
}
