/*
 * Restores JPD records and their tags from a backup export into the database over one shared JDBC
 * connection. cleanUp is meant to run before importing: it deletes every JPD except the local one,
 * then every tag that no remaining JPD links to. importJpd skips a JPD whose hash is already
 * stored. Otherwise it creates the JPD with its location and passes the new id and tag strings to
 * importTags, which reuses stored tags, creates missing ones and attaches them all. Each call
 * builds its repositories from factories, all over the same connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.backup.model.JpdExport;
import org.jalrenor.mc.common.util.CollectionUtils;
import org.jalrenor.primitives.JpdIdSupplier;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdImportRepository {
    /**
     * Factories build a fresh repository over the given connection on each call; the
     * package-private all-args constructor lets code in this package supply other factories.
     */
    private final RepositoryFactory<TagRepository> tagRepositoryFactory;
    private final IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    private final RepositoryFactory<JpdTagRepository> jpdTagRepositoryFactory;
    private final JpdIdSupplier localJpdIdSupplier;
    private final Connection connection;
    private final IdGenerator idGenerator;

    /**
     * Uses the real repository constructors as factories.
     */
    JpdImportRepository(Connection connection, JpdIdSupplier localJpdIdSupplier, IdGenerator idGenerator) {
        this(TagRepository::new, JpdRepository::new, JpdTagRepository::new, localJpdIdSupplier, connection, idGenerator);
    }

    void importJpd(JpdExport jpdExport) throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        log.info("Importing JPD {}", jpdExport.getHash());
        var jpdRepository = jpdRepositoryFactory.create(connection, idGenerator);

        // The hash identifies a JPD across exports, so a match ends the import early and leaves
        // the stored JPD and its tags as they are.
        Jpd jpd = jpdRepository.findByHash(jpdExport.getHash());
        if (jpd != null) {
            log.info("Jpd {} already exists, skipping", jpd.getHash());
            return;
        }

        JpdLocation location = JpdLocation.builder()
                .cityName(jpdExport.getLocation().getCity())
                .countryCode(jpdExport.getLocation().getCountry())
                .latitude(jpdExport.getLocation().getLatitude())
                .longitude(jpdExport.getLocation().getLongitude())
                .build();

        var createdJpd = Jpd.builder()
                .hash(jpdExport.getHash())
                .saas(jpdExport.isSaas())
                .name(jpdExport.getName())
                .url(jpdExport.getUrl())
                .legacy(jpdExport.isLegacy())
                .jpdLocation(location)
                .build();

        // The builder sets no id, so the id read from createdJpd on the next step has to be filled
        // in by create.
        jpdRepository.create(createdJpd);

        importTags(createdJpd.getJpdId(), jpdExport.getTags(), connection);
    }

    private void importTags(long jpdId, List<String> tags, Connection connection) throws IntegrityViolationException, DuplicateKeyException, TransactionDeadlockException {
        var createdTags = createTagsIfNeeded(tags, connection);
        // The first count is every tag being attached, found plus created; the second is the raw
        // input size, which is larger when the input repeats values.
        log.info("Importing {} tags over {} for jpd {}", createdTags.size(), tags == null ? 0 : tags.size(), jpdId);
        // Each tag is rebuilt from only its id and value, and attach receives them as an
        // unmodifiable list.
        jpdTagRepositoryFactory.create(connection).attach(jpdId, createdTags.stream().map(t -> new Tag(t.getId(), t.getValue())).collect(Collectors.toUnmodifiableList()));
    }

    /**
     * Returns one Tag per distinct input value, with stored tags found in a single lookup first
     * and newly created ones after them; null or empty input returns an empty list without
     * building a repository. Example: input [a, b, b] with only a stored gives existing [a],
     * tagsToCreate {b}, result [a, b].
     */
    List<Tag> createTagsIfNeeded(List<String> tags, Connection connection) throws DuplicateKeyException, TransactionDeadlockException {
        if (CollectionUtils.isNullOrEmpty(tags)) {
            return Collections.emptyList();
        }
        TagRepository tagRepository = tagRepositoryFactory.create(connection);
        List<Tag> existingTags = tagRepository.findByValues(tags);

        // Find tags that do not exist.
        Set<String> existingTagsStrings = existingTags.stream()
                .map(Tag::getValue)
                .collect(Collectors.toSet());
        // The HashSet drops repeated values so each missing tag is created once; creation order
        // follows set iteration, not input order.
        Set<String> tagsToCreate = new HashSet<>(tags);
        tagsToCreate.removeAll(existingTagsStrings);

        List<Tag> createdTags = new LinkedList<>();
        for (String tagValue : tagsToCreate) {
            var createdTag = Tag.builder().value(tagValue).build();
            log.info("Importing tag {}", tagValue);
            tagRepository.create(createdTag);
            createdTags.add(createdTag);
        }

        // Appends to the list returned by findByValues, so that same list is returned.
        existingTags.addAll(createdTags);
        return existingTags;
    }

    /**
     * Deletes every JPD whose id differs from the local JPD's key, then every tag left without a
     * link to a remaining JPD.
     */
    public void cleanUp() throws IntegrityViolationException, TransactionDeadlockException {
        log.info("Cleaning up non-local JPD and tags before import");
        JdbcOperations jdbcOperations = new JdbcOperations(connection);
        String queryDeleteJpd = "DELETE FROM mc_jpd WHERE jpd_id <> ?";
        jdbcOperations.deleteMany(queryDeleteJpd, SqlParameters.of(localJpdIdSupplier.get().getKey()));

        // This runs after the JPD delete so the inner join sees only surviving JPDs; a tag linked
        // only to deleted JPDs, or to none, is removed.
        String queryDeleteTag = "DELETE FROM mc_tag WHERE id NOT IN (SELECT tag_ref FROM mc_jpd_tag INNER JOIN mc_jpd ON jpd_ref = mc_jpd.jpd_id )";
        jdbcOperations.deleteMany(queryDeleteTag, SqlParameters.emptySqlParameters());
    }
}
