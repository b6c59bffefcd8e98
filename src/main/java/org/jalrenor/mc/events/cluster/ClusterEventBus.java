package org.jalrenor.mc.events.cluster;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.jdbc.repositories.UnrecoverableRepositoryException;

/**
 * Tells every node of the cluster about an event. The nodes share one PostgreSQL database, so an
 * event is a notification on {@link #CHANNEL} whose payload is the event's class name.
 */
@Slf4j
@AllArgsConstructor
public class ClusterEventBus {

    public static final String CHANNEL = "mc_cluster_events";

    private final DataSource dataSource;

    public void submit(Object event) {
        // Only the simple class name is sent, never the event's fields. For example,
        // JpdsChanged.INSTANCE sends "JpdsChanged".
        String name = event.getClass().getSimpleName();
        log.info("Submitting cluster event {}", name);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT pg_notify(?, ?)")) {
            statement.setString(1, CHANNEL);
            statement.setString(2, name);
            statement.execute();
        } catch (SQLException e) {
            // SQL failures reach the caller unchecked.
            throw new UnrecoverableRepositoryException(e);
        }
    }
}
