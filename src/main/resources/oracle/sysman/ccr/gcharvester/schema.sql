-- Tables that the statements in HarvesterSql keep for themselves, with only the columns they name.
-- Plain Oracle-dialect DDL; H2 runs it as well in MODE=Oracle. The sequence mgmt_ocm_upl_seq is
-- made by PREPARE_DATA_SHIPMENT_SQL itself.

-- Named properties; each kind of value has its own column.
CREATE TABLE mgmt_ocm_upl_props
(
  name VARCHAR2(64) PRIMARY KEY,
  num_value NUMBER,
  ts_value DATE,
  str_value VARCHAR2(4000)
);

-- Metrics to upload per target; is_changed is 1 on rows inserted without it.
CREATE TABLE mgmt_ocm_upl_metrics
(
  target_name VARCHAR2(256),
  target_type VARCHAR2(64),
  snapshot_type VARCHAR2(64),
  table_name VARCHAR2(64),
  addl_target_info VARCHAR2(1024),
  is_changed NUMBER(1) DEFAULT 1,
  CONSTRAINT mgmt_ocm_upl_metrics_uk
    UNIQUE (target_name, target_type, snapshot_type, table_name, addl_target_info)
);

-- Staging table numbering the distinct targets of mgmt_ocm_upl_metrics from 1.
CREATE TABLE mgmt_ocm_upl_metrics_tmp
(
  target_name VARCHAR2(256),
  target_type VARCHAR2(64),
  idx NUMBER
);

-- Metadata: which tables hold the metrics of a target type and snapshot type.
CREATE TABLE mgmt_ocm_upl_md_tbls
(
  target_type VARCHAR2(64),
  snapshot_type VARCHAR2(64),
  table_name VARCHAR2(64),
  kind VARCHAR2(32)
);

-- Metrics uploaded in full every period days; last_update is NULL until the first run.
CREATE TABLE mgmt_ocm_upl_periodic_full
(
  target_type VARCHAR2(64),
  snapshot_type VARCHAR2(64),
  table_name VARCHAR2(64),
  period NUMBER,
  last_update DATE
);
