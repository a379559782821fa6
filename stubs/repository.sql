-- Stand-in for objects that the repository database owns and H2 lacks: the targets table with the
-- columns that the statements of HarvesterSql name, and the functions NLS_UPPER and NLS_LOWER.
-- Not the repository's own schema; what only the PL/SQL blocks read is not imitated.

CREATE TABLE mgmt_targets
(
  target_guid RAW(16) PRIMARY KEY,
  target_name VARCHAR2(256),
  target_type VARCHAR2(64),
  display_name VARCHAR2(256),
  host_name VARCHAR2(256),
  timezone_region VARCHAR2(64),
  category_prop_1 VARCHAR2(64)
);

CREATE ALIAS NLS_UPPER AS 'String nlsUpper(String s) { return s == null ? null : s.toUpperCase(java.util.Locale.ROOT); }';

CREATE ALIAS NLS_LOWER AS 'String nlsLower(String s) { return s == null ? null : s.toLowerCase(java.util.Locale.ROOT); }';
