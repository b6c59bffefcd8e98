/*
 * Immutable place of a JPD, stored as four columns of mc_jpd.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class JpdLocation {
    String cityName;
    String countryCode;
    double latitude;
    double longitude;
}
