-- Plain stand-in of the host's request queue tables, which common.safe.SafeSubmitter writes and
-- reads: the calls waiting for the host (safe_calls), those fed in bulk (safe_batch_calls) and
-- the sequence of their call ids. Runs in H2 (MODE=Oracle), e.g. from the JDBC URL:
--   jdbc:h2:mem:safe;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/axiom/safe/safe-calls.sql'
CREATE SCHEMA IF NOT EXISTS axiom;

CREATE SEQUENCE IF NOT EXISTS axiom.s_safe_calls_id;

CREATE TABLE IF NOT EXISTS axiom.safe_calls (
    call_id                 NUMBER(10) PRIMARY KEY,
    call_name               VARCHAR2(100) NOT NULL,
    sync_async              VARCHAR2(5),
    call_timeout_millis     NUMBER(19) DEFAULT 0 NOT NULL,
    retries                 NUMBER(5) DEFAULT 0 NOT NULL,
    priority                NUMBER(3) DEFAULT 5 NOT NULL,
    request_timeout_millis  NUMBER(19) DEFAULT 0 NOT NULL,
    request_xml             CLOB NOT NULL,
    submitted               TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS axiom.safe_batch_calls (
    call_id                 NUMBER(10) PRIMARY KEY,
    call_name               VARCHAR2(100) NOT NULL,
    sync_async              VARCHAR2(5),
    call_timeout_millis     NUMBER(19) DEFAULT 0 NOT NULL,
    retries                 NUMBER(5) DEFAULT 0 NOT NULL,
    priority                NUMBER(3) DEFAULT 5 NOT NULL,
    request_timeout_millis  NUMBER(19) DEFAULT 0 NOT NULL,
    request_xml             CLOB NOT NULL,
    submitted               TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL
);
