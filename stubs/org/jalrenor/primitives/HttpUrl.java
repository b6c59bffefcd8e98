package org.jalrenor.primitives;

import java.net.URI;

/**
 * Stand-in for the platform library's URL value: an HTTP(S) URL parsed into its parts.
 */
public class HttpUrl {
    private final URI uri;

    public HttpUrl(String url) {
        this.uri = URI.create(url);
    }

    public String getHost() {
        return uri.getHost();
    }
}
