package org.jalrenor.security.signin;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Plain stand-in for the platform's sign-in service: checks HTTP Basic credentials against the
 * users of the setting mc.users ("name:password:admin|user", comma separated) and puts the
 * matching Authentication into SecurityContextHolder for the request. No match, no Authentication.
 */
public class BasicSignInFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final String BASIC = "Basic ";

    private final Map<String, String[]> users = new HashMap<>();

    public BasicSignInFilter(String usersSetting) {
        for (String user : usersSetting.split(",")) {
            String[] fields = user.trim().split(":");
            users.put(fields[0], fields);
        }
    }

    @Override
    public void filter(ContainerRequestContext request) {
        SecurityContextHolder.clearContext();
        String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.startsWith(BASIC)) {
            return;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length())), StandardCharsets.UTF_8).split(":", 2);
        String[] user = users.get(credentials[0]);
        if (user != null && credentials.length == 2 && user[1].equals(credentials[1])) {
            String authority = user.length > 2 && "admin".equals(user[2]) ? AuthorizationService.ADMIN_AUTHORITY : "ROLE_USER";
            SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(user[0], null, List.of(new SimpleGrantedAuthority(authority))));
        }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
    }
}
