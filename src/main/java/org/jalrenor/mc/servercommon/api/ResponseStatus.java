package org.jalrenor.mc.servercommon.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.ws.rs.core.Response;

/**
 * The status a resource method answers with on success.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResponseStatus {
    /**
     * Kept at runtime so the annotation can be read by reflection; it goes only on methods.
     */
    Response.Status value();
}
