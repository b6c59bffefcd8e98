/*
 * Starts the REST API. It builds a PostgreSQL data source from system properties, runs the bundled
 * schema, reads the local JPD's id and makes sure the backup folder exists. It then hands Jersey
 * the injectable singletons, the backup resource, an exception mapper and a sign-in filter. The
 * one data source is shared by injection, the id generator and the cluster event bus. The schema
 * must be applied before binding, because the JpdIdSupplier is built from the id it returns.
 */
package org.jalrenor.mc;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.jalrenor.mc.backup.BackupFeatureBinder;
import org.jalrenor.mc.backup.api.pub.BackupResource;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.JdbcOperations;
import org.jalrenor.mc.jdbc.repositories.SqlParameters;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.primitives.JpdIdSupplier;
import org.jalrenor.security.signin.BasicSignInFilter;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Starts the server under /api. Settings are system properties: mc.port, mc.home, mc.jdbc.url,
 * mc.db.user, mc.db.password and mc.users.
 */
@Slf4j
public class McServer {

    /**
     * The schema must leave an mc_jpd row with exactly this url. If none exists, applySchema's
     * orElseThrow fails startup with NoSuchElementException.
     */
    private static final String LOCAL_JPD_URL = "http://jpd.local/";

    public static void main(String[] args) throws IOException, SQLException {
        // The returned server keeps running; main only discards the handle.
        start();
    }

    public static HttpServer start() throws IOException, SQLException {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(System.getProperty("mc.jdbc.url", "jdbc:postgresql://localhost:5432/mc"));
        dataSource.setUser(System.getProperty("mc.db.user", "postgres"));
        dataSource.setPassword(System.getProperty("mc.db.password", ""));
        // This is the first database access, so every later binding sees tables that already
        // exist.
        JpdIdSupplier localJpdIdSupplier = new JpdIdSupplier(applySchema(dataSource));
        // Creates mc.home/var/backup with its parents, and succeeds if it already exists. With no
        // mc.home set, the home is "mc-home" resolved against the working directory.
        Files.createDirectories(EnvironmentProvider.getInstance().getJfmcFileSystem().getLayout().var().backup());

        ResourceConfig config = new ResourceConfig()
            .register(new BackupFeatureBinder())
            .register(new AbstractBinder() {
                // Each bind hands over one instance, so every request shares the same generator,
                // bus and service.
                @Override
                protected void configure() {
                    bind(dataSource).to(DataSource.class);
                    bind(new IdGenerator(dataSource)).to(IdGenerator.class);
                    bind(localJpdIdSupplier).to(JpdIdSupplier.class);
                    bind(new ClusterEventBus(dataSource)).to(ClusterEventBus.class);
                    bind(new AuthorizationService()).to(AuthorizationService.class);
                }
            })
            .register(BackupResource.class)
            .register(new ExceptionMapper<WebApplicationException>() {
                // The answer's body says why, such as why a bundle can't be imported.
                @Override
                public Response toResponse(WebApplicationException e) {
                    // Keeps the status and headers of the exception's own response, but replaces
                    // the body with the exception message as plain text.
                    return Response.fromResponse(e.getResponse()).entity(e.getMessage()).type(MediaType.TEXT_PLAIN_TYPE).build();
                }
            })
            .register(new BasicSignInFilter(System.getProperty("mc.users", "admin:password:admin,user:password:user")));
        HttpServer server = JdkHttpServerFactory.createHttpServer(
            URI.create("http://localhost:" + Integer.getInteger("mc.port", 8080) + "/api/"), config);
        // Logs the port the server actually bound.
        log.info("Serving /api on port {}", server.getAddress().getPort());
        return server;
    }

    /**
     * Applies the schema and gives the local JPD's id.
     */
    private static long applySchema(DataSource dataSource) throws IOException, SQLException {
        // The resource, connection and statement all close on return or failure, in reverse order.
        try (InputStream schema = McServer.class.getResourceAsStream("/db/schema.sql");
             Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // The whole file goes in one execute call and runs on every start, so its statements
            // must tolerate running again on an existing database.
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            // Reads on the same connection right after the script, so the row it created is
            // visible.
            return new JdbcOperations(connection)
                .queryOne("SELECT jpd_id FROM mc_jpd WHERE url = ?", SqlParameters.of(LOCAL_JPD_URL), rs -> rs.getLong(1))
                .orElseThrow();
        }
    }
}
