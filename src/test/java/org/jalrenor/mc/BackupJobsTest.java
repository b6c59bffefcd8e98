package org.jalrenor.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.jalrenor.mc.backup.BackupEncryptorImpl;
import org.jalrenor.mc.backup.model.BackupWrapper;
import org.jalrenor.mc.backup.model.BucketExport;
import org.jalrenor.mc.backup.model.JpdExport;
import org.jalrenor.mc.backup.model.TokenExport;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repositories.DuplicateKeyException;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.IntegrityViolationException;
import org.jalrenor.mc.jdbc.repositories.JdbcOperations;
import org.jalrenor.mc.jdbc.repositories.Jpd;
import org.jalrenor.mc.jdbc.repositories.JpdLocation;
import org.jalrenor.mc.jdbc.repositories.JpdRepository;
import org.jalrenor.mc.jdbc.repositories.JpdTagRepository;
import org.jalrenor.mc.jdbc.repositories.LicenseBucket;
import org.jalrenor.mc.jdbc.repositories.LicenseBucketRepository;
import org.jalrenor.mc.jdbc.repositories.ManagedLicense;
import org.jalrenor.mc.jdbc.repositories.ManagedLicenseRepository;
import org.jalrenor.mc.jdbc.repositories.ServiceType;
import org.jalrenor.mc.jdbc.repositories.SqlParameters;
import org.jalrenor.mc.jdbc.repositories.Tag;
import org.jalrenor.mc.jdbc.repositories.TagRepository;
import org.jalrenor.mc.jdbc.repositories.Token;
import org.jalrenor.mc.jdbc.repositories.TokenRepository;
import org.jalrenor.mc.jdbc.repositories.UnrecoverableRepositoryException;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.PGConnection;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Both backup jobs through HTTP, against the server as McServer starts it on the database mc_test.
 */
class BackupJobsTest {

    /**
     * Credentials the tests expect to be accepted with admin rights; put Base64-encodes them into
     * a Basic header.
     */
    private static final String ADMIN = "admin:password";
    /**
     * Shared by the setup, the seeding and the direct database checks, so the tests read the same
     * database as the server.
     */
    private static final PGSimpleDataSource DATA_SOURCE = new PGSimpleDataSource();

    private static HttpServer server;
    private static Path backupDir;

    @BeforeAll
    static void startServer() throws Exception {
        // The mc.jdbc.url system property overrides the local default, and the same URL is later
        // handed to the server.
        DATA_SOURCE.setURL(System.getProperty("mc.jdbc.url", "jdbc:postgresql://localhost:5432/mc_test"));
        DATA_SOURCE.setUser("postgres");
        try (Connection connection = DATA_SOURCE.getConnection()) {
            // Destructive: every table is dropped, so the tables the tests use afterwards must
            // come from the server's own startup.
            connection.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        }
        Path home = Files.createTempDirectory("mc-home");
        System.setProperty("mc.home", home.toString());
        // Port 0 lets the system choose a free port; put reads the real one from the server's
        // address.
        System.setProperty("mc.port", "0");
        System.setProperty("mc.jdbc.url", DATA_SOURCE.getURL());
        server = McServer.start();
        // The jobs read and write their files under the temporary home, in var/backup.
        backupDir = home.resolve("var/backup");
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
    }

    @BeforeEach
    void seed() throws Exception {
        try (Connection connection = DATA_SOURCE.getConnection()) {
            JdbcOperations jdbcOperations = new JdbcOperations(connection);
            // mc_jpd is left out of the truncate so that the next statement can keep the local JPD
            // row.
            jdbcOperations.deleteMany("TRUNCATE mc_jpd_tag, mc_tag, mc_token, mc_managed_license, mc_license_bucket", SqlParameters.emptySqlParameters());
            jdbcOperations.deleteMany("DELETE FROM mc_jpd WHERE url <> ?", SqlParameters.of("http://jpd.local/"));
            JpdTagRepository jpdTags = new JpdTagRepository(connection);
            // prod is attached to both JPDs, so one tag row is shared.
            Tag prod = tag(connection, "prod");
            jpdTags.attach(jpd(connection, "paris").getJpdId(), List.of(prod, tag(connection, "eu")));
            jpdTags.attach(jpd(connection, "tokyo").getJpdId(), List.of(prod, tag(connection, "asia")));
            TokenRepository tokens = new TokenRepository(connection);
            // Gives paris one token per ServiceType constant, valued tok- followed by the
            // constant's name.
            for (ServiceType type : ServiceType.values()) {
                tokens.create(Token.builder().jpdBaseUrl("https://paris.example.com/").value("tok-" + type).serviceType(type).build());
            }
            // A token of the local JPD; the export test expects it to be left out of the bundle,
            // and the import test expects it to survive.
            tokens.create(Token.builder().jpdBaseUrl("http://jpd.local/").value("tok-local").serviceType(ServiceType.ACCESS).build());
            LicenseBucketRepository buckets = new LicenseBucketRepository(connection);
            LicenseBucket parent = LicenseBucket.builder().identifier("bucket-1").quantity(10)
                .jfmcInfo(LicenseBucket.JfmcInfo.builder().serviceId(ServiceId.of("jfmc@abc")).url("http://mc.example.com").build()).build();
            // The split bucket below reads parent.getId() after this create.
            buckets.create(parent);
            LicenseBucket split = LicenseBucket.builder().identifier("bucket-2")
                .splitBucket(LicenseBucket.SplitBucket.builder().parentId(parent.getId()).bucketKey("key-2").build()).build();
            buckets.create(split);
            // lh-a and lh-b belong to the parent and lh-c to the split bucket; the export test
            // expects them grouped under their buckets.
            license(connection, parent, "lh-a");
            license(connection, parent, "lh-b");
            license(connection, split, "lh-c");
        }
    }

    @Test
    void exportWritesTheRemoteDataEncryptedWithANewKey() throws Exception {
        assertEquals(204, put("export", ADMIN).statusCode());
        // The first key is kept so it can be compared after a second export.
        String firstKey = Files.readString(backupDir.resolve("backup.key"));
        BackupWrapper bundle = readExport();

        assertEquals("1", bundle.getVersion());
        // Each JPD is rendered as hash:city:tags. Tags were attached prod first but are expected
        // sorted, as in [eu, prod], and the local JPD is expected to be absent.
        assertEquals(List.of("paris:Paris:[eu, prod]", "tokyo:Tokyo:[asia, prod]"), bundle.getJpds().stream()
            .map(j -> j.getHash() + ":" + j.getLocation().getCity() + ":" + j.getTags()).collect(Collectors.toList()));
        assertEquals(List.of("tok-ACCESS", "tok-ARTIFACTORY"), bundle.getTokens().stream().map(TokenExport::getValue).collect(Collectors.toList()));
        // The split bucket is expected to name its parent by identifier rather than by id, with no
        // jfmc info, giving bucket-2:bucket-1:null:[lh-c].
        assertEquals(List.of("bucket-1:null:jfmc@abc:[lh-a, lh-b]", "bucket-2:bucket-1:null:[lh-c]"), bundle.getBuckets().stream()
            .map(b -> b.getIdentifier() + ":" + (b.getSplitBucket() == null ? null : b.getSplitBucket().getParentIdentifier())
                + ":" + (b.getJfmcInfo() == null ? null : b.getJfmcInfo().getServiceId()) + ":"
                + b.getLicenses().stream().map(BucketExport.ManagedLicense::getHash).collect(Collectors.toList()))
            .collect(Collectors.toList()));

        assertEquals(204, put("export", ADMIN).statusCode());
        // Each export is expected to write a freshly made key.
        assertNotEquals(firstKey, Files.readString(backupDir.resolve("backup.key")));
    }

    @Test
    void importReplacesTheTablesFromTheBundleAndTellsTheCluster() throws Exception {
        assertEquals(204, put("export", ADMIN).statusCode());
        // The import job reads import.json; REPLACE_EXISTING overwrites a file that an earlier
        // test may have left there.
        Files.move(backupDir.resolve("export.json"), backupDir.resolve("import.json"), StandardCopyOption.REPLACE_EXISTING);
        long localJpdId;
        try (Connection connection = DATA_SOURCE.getConnection()) {
            JdbcOperations jdbcOperations = new JdbcOperations(connection);
            // The local row's id is recorded to prove that import keeps that row rather than
            // recreating it.
            localJpdId = new JpdRepository(connection, null).findByHash("local").getJpdId();
            // Moves the database away from the bundle: tokyo and bucket-2 are removed and berlin
            // is added with tag orphan, so the import must both restore and delete.
            jdbcOperations.deleteMany("DELETE FROM mc_jpd WHERE hash = ?", SqlParameters.of("tokyo"));
            jdbcOperations.deleteMany("DELETE FROM mc_license_bucket WHERE identifier = ?", SqlParameters.of("bucket-2"));
            new JpdTagRepository(connection).attach(jpd(connection, "berlin").getJpdId(), List.of(tag(connection, "orphan")));
        }

        try (Connection listener = DATA_SOURCE.getConnection()) {
            // LISTEN runs before the import is triggered, so notifications sent during the import
            // reach this connection.
            listener.createStatement().execute("LISTEN " + ClusterEventBus.CHANNEL);
            assertEquals(204, put("import", ADMIN).statusCode());
            // Waits up to 5000 ms and expects the payloads JpdsChanged, then ImportPerformed.
            assertEquals(List.of("JpdsChanged", "ImportPerformed"), Arrays.stream(listener.unwrap(PGConnection.class).getNotifications(5000))
                .map(n -> n.getParameter()).collect(Collectors.toList()));
        }

        try (Connection connection = DATA_SOURCE.getConnection()) {
            JdbcOperations jdbcOperations = new JdbcOperations(connection);
            List<Jpd> jpds = new JpdRepository(connection, null).findAll();
            // berlin is gone and tokyo is back.
            assertEquals(List.of("local", "paris", "tokyo"), jpds.stream().map(Jpd::getHash).collect(Collectors.toList()));
            // The local JPD keeps its original id.
            assertEquals(localJpdId, jpds.get(0).getJpdId());
            // The orphan tag disappears, since no restored JPD uses it.
            assertEquals(List.of("asia", "eu", "prod"), jdbcOperations.queryMany("SELECT value FROM mc_tag ORDER BY value",
                SqlParameters.emptySqlParameters(), rs -> rs.getString(1)));
            // The third JPD is tokyo, with its tags restored.
            assertEquals(List.of("asia", "prod"), new JpdTagRepository(connection).find(jpds.get(2).getJpdId()));
            // The local token survives next to the restored paris tokens.
            assertEquals(List.of("tok-local", "tok-ACCESS", "tok-ARTIFACTORY"), new TokenRepository(connection).findAll().stream()
                .map(Token::getValue).collect(Collectors.toList()));
            List<LicenseBucket> buckets = new LicenseBucketRepository(connection).findAll();
            // Restored buckets get ids of their own, so the split's parent id must point to the
            // restored parent.
            assertEquals(buckets.get(0).getId(), buckets.get(1).getSplitBucket().getParentId());
            // Licenses are re-linked by bucket: lh-a and lh-b to the parent, lh-c to the split.
            assertEquals(List.of(buckets.get(0).getId(), buckets.get(0).getId(), buckets.get(1).getId()),
                new ManagedLicenseRepository(connection).findAll().stream().map(ManagedLicense::getBucketId).collect(Collectors.toList()));
        }
    }

    @Test
    void importAnswers400WithTheReasonWhenTheBundleCannotBeUsed() throws Exception {
        // Expects no import.json to be present yet; each later step relies on the files left by
        // the step before it.
        assertRejected("Import file not found");
        writeBundle("{\"version\": \"1\", \"jpds\": [], \"buckets\": [], \"tokens\": []}");
        // Leaves a valid bundle without its key.
        Files.delete(backupDir.resolve("backup.key"));
        assertRejected("Backup key not found");
        // writeBundle writes a new key as well, so only the version is wrong here.
        writeBundle("{\"version\": \"9\", \"jpds\": [], \"buckets\": [], \"tokens\": []}");
        assertRejected("Unknown version");
        // A number where the token value belongs fails the schema check.
        writeBundle("{\"version\": \"1\", \"jpds\": [], \"buckets\": [], \"tokens\": [{\"value\": 1}]}");
        assertRejected("does not comply to expected JSON format");
    }

    @Test
    void importThatFailsPartWayLeavesTheTablesAsTheyWere() throws Exception {
        // The split bucket names a parent identifier that is not in the bundle. The jpds and
        // tokens lists are empty, so an import that was not rolled back would already have emptied
        // those tables.
        writeBundle("{\"version\": \"1\", \"jpds\": [], \"tokens\": [], \"buckets\": [{\"identifier\": \"orphan\", \"licenses\": [],"
            + " \"splitBucket\": {\"parentIdentifier\": \"missing\", \"key\": \"k\"}}]}");
        assertEquals(500, put("import", ADMIN).statusCode());
        try (Connection connection = DATA_SOURCE.getConnection()) {
            // Counts equal to the seeded ones show that the failed import changed nothing.
            assertEquals(3, new JpdRepository(connection, null).findAll().size());
            assertEquals(4, new TokenRepository(connection).findAll().size());
            assertEquals(2, new LicenseBucketRepository(connection).findAll().size());
        }
    }

    @Test
    void onlyAnAdminMayRunTheJobs() throws Exception {
        // No Authorization header and a wrong password both give 401, because no Authentication is
        // set.
        assertEquals(401, put("export", null).statusCode());
        assertEquals(401, put("import", "admin:wrong").statusCode());
        // Valid credentials without admin rights give 403.
        assertEquals(403, put("export", "user:password").statusCode());
        assertEquals(403, put("import", "user:password").statusCode());
    }

    @Test
    void sqlFailuresMapToTheirExceptions() throws Exception {
        try (Connection connection = DATA_SOURCE.getConnection()) {
            JdbcOperations jdbcOperations = new JdbcOperations(connection);
            // seed already created prod, so a second insert hits the unique key.
            assertThrows(DuplicateKeyException.class, () -> tag(connection, "prod"));
            // The seeded JPD tags still refer to these tags, so the delete breaks a constraint.
            assertThrows(IntegrityViolationException.class, () -> jdbcOperations.deleteMany("DELETE FROM mc_tag", SqlParameters.emptySqlParameters()));
            // Errors outside the mapped kinds, such as a missing table, come out as the unchecked
            // exception.
            assertThrows(UnrecoverableRepositoryException.class, () -> jdbcOperations.deleteMany("DELETE FROM no_such_table", SqlParameters.emptySqlParameters()));
        }
    }

    private static Jpd jpd(Connection connection, String name) throws Exception {
        // The name serves as both name and hash; the city capitalises its first letter, so paris
        // becomes Paris, as the export test expects.
        Jpd jpd = Jpd.builder().name(name).hash(name).url("https://" + name + ".example.com/").saas(true)
            .jpdLocation(JpdLocation.builder().cityName(name.substring(0, 1).toUpperCase() + name.substring(1)).countryCode("XX").build())
            .build();
        // Unlike the read-only uses, which pass null, creation gets an IdGenerator over the shared
        // data source.
        new JpdRepository(connection, new IdGenerator(DATA_SOURCE)).create(jpd);
        return jpd;
    }

    private static Tag tag(Connection connection, String value) throws Exception {
        Tag tag = Tag.builder().value(value).build();
        new TagRepository(connection).create(tag);
        return tag;
    }

    private static void license(Connection connection, LicenseBucket bucket, String hash) throws Exception {
        new ManagedLicenseRepository(connection).create(ManagedLicense.builder().bucketId(bucket.getId()).licenseHash(hash)
            .state(ManagedLicense.ManagedLicenseState.ATTACHED).build());
    }

    private static BackupWrapper readExport() throws Exception {
        // Decrypts export.json with the key the job wrote, then parses the result into
        // BackupWrapper with the shared ObjectMapper.
        try (InputStream input = new BackupEncryptorImpl().decryptInput(Files.readString(backupDir.resolve("backup.key")),
            new FileInputStream(backupDir.resolve("export.json").toFile()))) {
            return ObjectMappers.objectMapper().readValue(input, BackupWrapper.class);
        }
    }

    private static void writeBundle(String json) throws Exception {
        // A fresh key is written on each call, which also restores a key deleted by an earlier
        // step.
        String key = JFrogCryptoHelper.generateAES128SymKey();
        Files.writeString(backupDir.resolve("backup.key"), key);
        // The try closes the encrypting stream before the import job reads the file.
        try (OutputStream output = new BackupEncryptorImpl().encryptOutput(key, Files.newOutputStream(backupDir.resolve("import.json")))) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void assertRejected(String reason) throws Exception {
        HttpResponse<String> response = put("import", ADMIN);
        assertEquals(400, response.statusCode());
        // The body is passed as the failure message, so a wrong reason is shown in the report.
        assertTrue(response.body().contains(reason), response.body());
    }

    private static HttpResponse<String> put(String job, String credentials) throws Exception {
        // A bodiless PUT to /api/v1/system/backup/ followed by the job name, on the server's
        // actual port.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort() + "/api/v1/system/backup/" + job))
            .PUT(HttpRequest.BodyPublishers.noBody());
        // Null credentials send no Authorization header at all.
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
