package org.jalrenor.primitives;

import lombok.experimental.UtilityClass;

/**
 * Stand-in for the platform library's JPD URL helper.
 */
@UtilityClass
public class JpdUrlHelper {

    private static final String LOCAL_JPD_HOST = "jpd.local";

    /**
     * @return whether the URL points at the local JPD, whatever its scheme, port, path or case
     */
    public static boolean isLocal(HttpUrl url) {
        return LOCAL_JPD_HOST.equalsIgnoreCase(url.getHost());
    }
}
