/*
 * Immutable value holding one token's value, base URL and service type for a backup.
 */
package org.jalrenor.mc.backup.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenExport {
    String value;
    String jpdBaseUrl;
    String serviceType;
}
