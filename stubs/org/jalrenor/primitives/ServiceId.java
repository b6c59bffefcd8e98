package org.jalrenor.primitives;

import lombok.Value;

/**
 * Stand-in for the platform library's service id, written "type@id".
 */
@Value
public class ServiceId {
    String serviceType;
    String instanceId;

    /**
     * @return the service id that the string writes, or null for null
     */
    public static ServiceId of(String formatted) {
        if (formatted == null) {
            return null;
        }
        int at = formatted.indexOf('@');
        if (at <= 0 || at == formatted.length() - 1) {
            throw new IllegalArgumentException("Service id must be written type@id: " + formatted);
        }
        return new ServiceId(formatted.substring(0, at), formatted.substring(at + 1));
    }

    public String getFormattedString() {
        return serviceType + "@" + instanceId;
    }
}
