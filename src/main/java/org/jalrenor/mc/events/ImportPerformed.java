package org.jalrenor.mc.events;

/**
 * A backup was imported into the database.
 */
public class ImportPerformed {
}
