-- Applied at every start: each statement is safe to run again.
CREATE SEQUENCE IF NOT EXISTS mc_jpd_id_seq;

CREATE TABLE IF NOT EXISTS mc_jpd (
    jpd_id       bigint PRIMARY KEY,
    name         text    NOT NULL,
    url          text    NOT NULL,
    hash         text    NOT NULL UNIQUE,
    saas         boolean,
    legacy       boolean NOT NULL DEFAULT false,
    city_name    text,
    country_code text,
    latitude     double precision NOT NULL DEFAULT 0,
    longitude    double precision NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS mc_tag (
    id    bigserial PRIMARY KEY,
    value text NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS mc_jpd_tag (
    jpd_ref bigint NOT NULL REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    tag_ref bigint NOT NULL REFERENCES mc_tag (id),
    PRIMARY KEY (jpd_ref, tag_ref)
);

CREATE TABLE IF NOT EXISTS mc_token (
    jpd_base_url text NOT NULL,
    value        text NOT NULL,
    service_type text NOT NULL,
    PRIMARY KEY (jpd_base_url, service_type)
);

CREATE TABLE IF NOT EXISTS mc_license_bucket (
    id                       bigserial PRIMARY KEY,
    identifier               text    NOT NULL UNIQUE,
    parent_id                bigint REFERENCES mc_license_bucket (id),
    bucket_key               text,
    name                     text,
    identifier_index         integer NOT NULL DEFAULT 0,
    issued_date              text,
    product_id               text,
    product_name             text,
    valid_date               text,
    subject                  text,
    quantity                 integer NOT NULL DEFAULT 0,
    signature                text,
    license_type             text,
    pipeline_execution_nodes integer NOT NULL DEFAULT 0,
    project_quantity         text,
    jfmc_service_id          text,
    jfmc_url                 text
);

CREATE TABLE IF NOT EXISTS mc_managed_license (
    bucket_id     bigint NOT NULL REFERENCES mc_license_bucket (id) ON DELETE CASCADE,
    instance_name text,
    license_hash  text,
    license_key   text,
    state         text NOT NULL
);

-- The local JPD: the instance that this server runs beside.
INSERT INTO mc_jpd (jpd_id, name, url, hash)
SELECT nextval('mc_jpd_id_seq'), 'local', 'http://jpd.local/', 'local'
WHERE NOT EXISTS (SELECT 1 FROM mc_jpd WHERE url = 'http://jpd.local/');
