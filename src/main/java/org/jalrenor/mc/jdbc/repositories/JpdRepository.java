/*
 * Reads and inserts mc_jpd rows through JdbcOperations on the caller's connection, so it joins
 * that transaction. Each row maps to a Jpd, with its location flattened into four columns. New ids
 * come from the IdGenerator on its own connection, so an id is used up even when the caller's
 * transaction rolls back.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class JpdRepository {
    /**
     * The select and the insert share this order, and the ten ? in create bind in it too.
     */
    private static final String COLUMNS = "jpd_id, name, url, hash, saas, legacy, city_name, country_code, latitude, longitude";

    private final JdbcOperations jdbcOperations;
    private final IdGenerator idGenerator;

    public JpdRepository(Connection connection, IdGenerator idGenerator) {
        this.jdbcOperations = new JdbcOperations(connection);
        this.idGenerator = idGenerator;
    }

    public List<Jpd> findAll() {
        return jdbcOperations.queryMany("SELECT " + COLUMNS + " FROM mc_jpd ORDER BY jpd_id", SqlParameters.emptySqlParameters(), JpdRepository::toJpd);
    }

    /**
     * @return the JPD with this hash, or null when there is none
     */
    public Jpd findByHash(String hash) {
        // If several rows share the hash, the first row returned wins.
        return jdbcOperations.queryOne("SELECT " + COLUMNS + " FROM mc_jpd WHERE hash = ?", SqlParameters.of(hash), JpdRepository::toJpd)
            .orElse(null);
    }

    public void create(Jpd jpd) throws DuplicateKeyException, TransactionDeadlockException {
        // The id is set on the caller's object before the insert. The caller sees it afterwards,
        // and keeps an unused id if the insert fails.
        jpd.setJpdId(idGenerator.nextId());
        // The location must be non-null, or building the parameters throws NullPointerException.
        JpdLocation location = jpd.getJpdLocation();
        jdbcOperations.insert("INSERT INTO mc_jpd (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            SqlParameters.of(jpd.getJpdId(), jpd.getName(), jpd.getUrl(), jpd.getHash(), jpd.getSaas(), jpd.isLegacy(),
                location.getCityName(), location.getCountryCode(), location.getLatitude(), location.getLongitude()));
    }

    /**
     * saas is read with getObject, so SQL NULL stays null. legacy uses getBoolean, so NULL becomes
     * false.
     */
    private static Jpd toJpd(ResultSet rs) throws SQLException {
        return Jpd.builder()
            .jpdId(rs.getLong("jpd_id"))
            .name(rs.getString("name"))
            .url(rs.getString("url"))
            .hash(rs.getString("hash"))
            .saas(rs.getObject("saas", Boolean.class))
            .legacy(rs.getBoolean("legacy"))
            .jpdLocation(JpdLocation.builder()
                .cityName(rs.getString("city_name"))
                .countryCode(rs.getString("country_code"))
                .latitude(rs.getDouble("latitude"))
                .longitude(rs.getDouble("longitude"))
                .build())
            .build();
    }
}
