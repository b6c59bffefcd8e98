/*
 * Immutable token for one service of the JPD at jpdBaseUrl.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Token {
    String jpdBaseUrl;
    String value;
    ServiceType serviceType;
}
