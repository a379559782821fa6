/*
 * Holds the SQL and PL/SQL text, as package-private constants, for harvesting repository
 * configuration changes into upload tracking tables. State lives in the database rather than in
 * Java. mgmt_ocm_upl_props holds named values such as changes_ts, last_full_resync_ts_gmt,
 * resync_seq_num and the metadata version. mgmt_ocm_upl_metrics holds one row per target, snapshot
 * type, table and optional home location, with an is_changed flag. Order matters: RESYNC_CODE must
 * create the changes_ts row before HISTORY_POPULATE_CODE can run. PREPARE_DATA_SHIPMENT_SQL must
 * number targets into mgmt_ocm_upl_metrics_tmp before FIXUP_METRICS_SQL or GET_TARGET_BATCH read
 * its idx ranges.
 */
package oracle.sysman.ccr.gcharvester;

/**
 * Common code for OCM upload SQL.
 * 
 */
public class HarvesterSql
{

  /**
   * Reads one named property from the value column matching its type; the single bind is the
   * property name, and a missing name yields no row rather than a NULL row.
   */
  static final String GET_NUMERIC_PROPERTY =
    "SELECT num_value FROM mgmt_ocm_upl_props WHERE NAME = ?";

  /**
   * Same lookup as the numeric form, but returns the DATE/timestamp column used by entries such as
   * changes_ts and last_full_resync_ts_gmt.
   */
  static final String GET_TS_PROPERTY =
    "SELECT ts_value FROM mgmt_ocm_upl_props WHERE NAME = ?";

  /**
   * Same lookup for properties kept in the string column.
   */
  static final String GET_STRING_PROPERTY =
    "SELECT str_value FROM mgmt_ocm_upl_props WHERE NAME = ?";

  /**
   * Removes a property by name. Deleting changes_ts makes HISTORY_POPULATE_CODE fail with -20000
   * until RESYNC_CODE's MERGE recreates it.
   */
  static final String DELETE_PROPERTY =
    "DELETE FROM mgmt_ocm_upl_props WHERE NAME = ?";

  /**
   * Always returns exactly one row from DUAL, because each column is a scalar subquery that gives
   * NULL when its property row is missing. s1 is the marker 'a' only when changes_ts holds a
   * timestamp, so NULL there means no resync has set it. s2 renders the last full resync time as
   * 'YYYY-MM-DD HH24:MI:SS' with ' GMT' appended, or NULL.
   */
  static final String GET_CHANGES_AND_RESYNC_TS =
    "  SELECT \n" +
      "    (SELECT CASE WHEN ts_value IS NULL THEN NULL ELSE 'a' END\n" +
      "       FROM mgmt_ocm_upl_props\n" +
      "      WHERE NAME = 'changes_ts') s1,\n" +
      "    (SELECT CASE WHEN ts_value IS NULL THEN NULL ELSE\n" +
      "              to_char(ts_value, 'YYYY-MM-DD HH24:MI:SS') || ' GMT' \n" +
      "            END\n" +
      "       FROM mgmt_ocm_upl_props\n" +
      "      WHERE NAME = 'last_full_resync_ts_gmt') s2 \n" +
      "    FROM DUAL\n";

  /**
   * An aggregate without GROUP BY, so it returns one row even on an empty staging table, with a
   * NULL maximum in that case.
   */
  static final String GET_MAX_STAGING_IDX =
    "SELECT max(idx) FROM mgmt_ocm_upl_metrics_tmp";

  /**
   * TRUNCATE is DDL, so it runs through EXECUTE IMMEDIATE inside the anonymous block. Like any
   * Oracle DDL, it commits the session's pending work.
   */
  static final String RELEASE_TMP_TABLES =
    "BEGIN EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics_tmp'; END;";

  /**
   * Empties both metadata tables so that POPULATE_MD_TBL and POPULATE_PERIODIC_FULL_TBL can reload
   * them from scratch. Truncating the periodic table also discards every stored last_update.
   */
  static final String CLEAR_MD_TBLS =
    "BEGIN EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_md_tbls';  " +
      "EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_periodic_full'; END;";

  /**
   * Binds, in order, target_type, snapshot_type, table_name and kind. RESYNC_CODE and
   * HISTORY_POPULATE_CODE join on the first two columns to decide which table_name values enter
   * mgmt_ocm_upl_metrics.
   */
  static final String POPULATE_MD_TBL =
    "INSERT /*+ APPEND */ INTO mgmt_ocm_upl_md_tbls " +
      " (target_type, snapshot_type, table_name, kind) " +
      " VALUES (?, ?, ?, ?) ";

  /**
   * Binds target_type, snapshot_type, table_name and period. last_update is not set here.
   * PERIODIC_NON_HISTORY_POPULATE_CODE adds period to last_update with DATE arithmetic, so period
   * counts days: a period of 7 makes a row due once more than 7 days have passed.
   */
  static final String POPULATE_PERIODIC_FULL_TBL =
    "INSERT /*+ APPEND */ INTO mgmt_ocm_upl_periodic_full " +
      " (target_type, snapshot_type, table_name, period) " +
      " VALUES (?, ?, ?, ?) ";

  /**
   * Takes four binds: major version twice (update branch, then insert branch), then minor version
   * twice. Each MERGE upserts its property row whether or not it exists, and the block commits by
   * itself.
   */
  static final String UPDATE_METADATA_VERSION =
    "BEGIN\n\n" +
    "  MERGE INTO mgmt_ocm_upl_props p\n" +
    "  USING dual \n" +
    "     ON ( name = 'major_version' )\n" +
    "   WHEN MATCHED THEN UPDATE SET p.num_value = ?\n" +
    "   WHEN NOT MATCHED THEN INSERT (name, num_value)\n" +
    "        VALUES ('major_version', ?);\n\n" +
    "  MERGE INTO mgmt_ocm_upl_props p\n" +
    "  USING dual \n" +
    "     ON ( name = 'minor_version' )\n " +
    "  WHEN MATCHED THEN UPDATE SET p.num_value = ?\n " +
    "  WHEN NOT MATCHED THEN INSERT (name, num_value)\n " +
    "       VALUES ('minor_version', ?);\n\n " +
    "  COMMIT;\n\nEND;\n";

  /**
   * One row from DUAL with major then minor version; each is NULL when its property row is absent,
   * as on a repository never stamped by UPDATE_METADATA_VERSION.
   */
  static final String GET_REPOSITORY_METADATA_VERSION =
    "SELECT "+
      "(SELECT num_value FROM mgmt_ocm_upl_props WHERE name = 'major_version'), " +
      "   (SELECT num_value FROM mgmt_ocm_upl_props WHERE name = 'minor_version') "+
      "  FROM dual ";

  /**
   * Binds a lower idx (inclusive) and an upper idx (exclusive) over the staging table, so 1 and
   * 513 fetch idx 1 through 512 in idx order. The OracleHome property is outer-joined, so targets
   * without one still appear with a NULL home. When a host row for the target's host has a
   * category containing WINDOWS, the home is lowercased. COALESCE falls back to the raw value when
   * no such host row exists.
   */
  static final String GET_TARGET_BATCH =
    "  SELECT t.target_name, t.target_type, t.display_name, t.host_name, \n" +
      "         t.timezone_region,\n" +
      "         /* lowercase home path if find host and it runs any kind of Windows */\n" +
      "         COALESCE (\n" +
      "           (SELECT (\n" +
      "              CASE \n" +
      "                WHEN INSTR(NLS_UPPER(t2.category_prop_1), 'WINDOWS') != 0 THEN\n" +
      "                  NLS_LOWER(p.property_value)\n" +
      "                ELSE p.property_value\n" +
      "              END)\n" +
      "            FROM mgmt_targets t2\n" +
      "            WHERE t2.target_name = t.host_name\n" +
      "            AND t2.target_type = 'host'),\n" +
      "           p.property_value) home\n" +
      "    FROM mgmt_ocm_upl_metrics_tmp o, mgmt_targets t, mgmt_target_properties p\n" +
      "   WHERE o.idx >= ? AND o.idx < ?\n"+
      "     AND t.target_name = o.target_name\n" +
      "     AND t.target_type = o.target_type\n" +
      "     AND t.target_guid = p.target_guid (+)\n" +
      "     AND 'OracleHome' = p.property_name(+)\n" +
      "   ORDER BY o.idx\n";

  /** 
   * Selects metrics WITHOUT changed indicators (added, changed, deleted) for a 
   * given target.
   */
  static final String GET_TARGET_METRICS =
    "  SELECT DISTINCT um.addl_target_info, um.snapshot_type, \n" +
      "         CASE WHEN um.is_changed = 1 THEN um.table_name\n" +
      "              ELSE NULL END AS table_name,\n" +
      "         (SELECT (\n" +
      "            CASE \n" +
      "              WHEN INSTR(NLS_UPPER(t2.category_prop_1), 'WINDOWS') != 0 THEN\n" +
      "                NLS_LOWER(um.addl_target_info)\n" +
      "              ELSE NULL\n" +
      "            END)\n" +
      "          FROM mgmt_targets t2\n" +
      "          WHERE t2.target_name = um.target_name\n" +
      "          AND t2.target_type = 'host') addl_target_info_lower\n" +
      "    FROM mgmt_ocm_upl_metrics um\n" +
      "   WHERE um.target_type = ?\n" +
      "     AND um.target_name = ?  \n" +
      "   ORDER BY um.addl_target_info NULLS FIRST, um.snapshot_type,\n" +
      "            table_name DESC NULLS FIRST \n";

  /** 
   * Updates metrics to clear changed indicators (added, changed, deleted) for
   * a given target, type of snapshot and NULL additional target info.
   */
  static final String CLEAR_TARGET_METRICS_W_NULL_ADDL_INFO =
    "UPDATE mgmt_ocm_upl_metrics    SET is_changed = 0" +
      "  WHERE target_name = ?" +
      "    AND target_type = ?" +
      "    AND snapshot_type = ?" +
      "    AND addl_target_info IS NULL";

  /** 
   * Updates metrics to clear changed indicators (added, changed, deleted) for
   * a given target, type of snapshot and non-NULL additional target info.
   */
  static final String CLEAR_TARGET_METRICS_W_NON_NULL_ADDL_INFO =
    "UPDATE mgmt_ocm_upl_metrics" +
      "    SET is_changed = 0" +
      "  WHERE target_name = ?" +
      "    AND target_type = ?" +
      "    AND snapshot_type = ?" +
      "    AND addl_target_info = ?";

  /**
   * Rebuilds mgmt_ocm_upl_metrics from current snapshots. Generic snapshots are loaded except host
   * configuration, host configurations are loaded from mgmt_ecm_snapshot, and each non-'I'
   * container adds three inventory rows keyed by its location. changes_ts is set to ten minutes
   * before start (1/(24*6) of a day), so the next history pass rescans that overlap. The block
   * also stamps every periodic row, increments resync_seq_num (a no-op if that row is absent) and
   * records the GMT resync time. Each step commits separately, so a failure leaves earlier steps
   * in place. It then logs -201 and re-raises.
   */
  static final String RESYNC_CODE =
    "DECLARE\n" +
      "  l_changes_ts DATE;\n" +
      "BEGIN\n" +
      "  -- Initialization / resynch code\n"+
      "  EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics';\n\n" +
      "  -- would rather later send duplicate config than miss some changes\n" +
      "  -- assumption: history code does not take more than 10 minutes\n" +
      "  l_changes_ts := sysdate - 1 / (24 * 6); \n\n" +
      "  -- populate metrics other than host config and oracle home target type\n" +
      "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics \n" +
      "    (target_name, target_type, snapshot_type, table_name)\n" +
      "    -- defaults used for:  addl_target_info, is_changed\n" +
      "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name\n" +
      "    FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h\n" +
      "   WHERE s.is_current = 'Y'\n" +
      "     AND s.target_type = h.target_type \n" +
      "     AND s.snapshot_type = h.snapshot_type\n" +
      "     AND NOT (s.target_type = 'host' and s.snapshot_type = 'host_configuration');\n\n" +
      "  COMMIT;\n\n" +
      "  -- populate metrics for host configs\n" +
      "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n" +
      "    (target_name, target_type, snapshot_type, table_name) \n" +
      "    -- defaults used for:  addl_target_info, is_changed\n" +
      "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name\n" +
      "    FROM mgmt_ecm_snapshot s, mgmt_ocm_upl_md_tbls h\n" +
      "   WHERE s.is_current = 'Y'\n" +
      "     AND s.target_type = h.target_type\n" +
      "     AND s.snapshot_type = h.snapshot_type\n" +
      "     AND s.target_type = 'host' \n" +
      "     AND s.snapshot_type = 'host_configuration';\n\n" +
      "  COMMIT;\n\n" +

      "  -- populate oracle home target type metrics\n" +
      "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n" +
      "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n" +
      "    -- defaults used for:  is_changed\n" +
      "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name, c.container_location\n" +
      "    FROM mgmt_ecm_snapshot s, mgmt_inv_container c, \n" +
      "         (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n" +
      "           UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n" +
      "           UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h \n" +
      "   WHERE s.is_current = 'Y'\n" +
      "     AND s.target_type = 'host' \n" +
      "     AND s.snapshot_type = 'host_configuration'\n" +
      "     AND s.snapshot_guid = c.snapshot_guid\n" +
      "     AND c.container_type != 'I';\n\n" +
      "  COMMIT;\n\n" +

      "  MERGE INTO mgmt_ocm_upl_props p\n" +
      "  USING dual \n" +
      "     ON ( name = 'changes_ts' )\n" +
      "   WHEN MATCHED THEN UPDATE SET p.ts_value = l_changes_ts\n" +
      "   WHEN NOT MATCHED THEN INSERT (name, ts_value)\n" +
      "        VALUES ('changes_ts', l_changes_ts);\n\n" +
      "  -- update periodic full table since all its metrics are marked\n" +
      "  UPDATE mgmt_ocm_upl_periodic_full\n" +
      "     SET last_update = sysdate;\n\n" +
      "  -- increment resync_seq_num for older code\n"+
      "  UPDATE mgmt_ocm_upl_props\n"+
      "     SET num_value = num_value + 1\n"+
      "   WHERE name = 'resync_seq_num';\n\n"+
      "  -- update last full resynch timestamp\n" +
      "  MERGE INTO mgmt_ocm_upl_props p\n" +
      "  USING (SELECT SYSTIMESTAMP AT TIME ZONE 'GMT' AS ts FROM dual) t\n" +
      "     ON ( name = 'last_full_resync_ts_gmt' )\n" +
      "   WHEN MATCHED THEN UPDATE SET p.ts_value = t.ts\n" +
      "   WHEN NOT MATCHED THEN INSERT (name, ts_value) values\n" +
      "        ('last_full_resync_ts_gmt', t.ts);\n\n" +
      "  COMMIT;\n\n" +

      "EXCEPTION WHEN OTHERS THEN\n\n" +
      "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -201,\n" +
      "    'Encountered a problem during [re]initialization of OCM upload: ' ||\n" +
      "      SQLCODE || ': ' || SQLERRM,\n"+
      "    v_log_level_in =>  MGMT_GLOBAL.G_ERROR);\n\n" +

      "  RAISE;\n\n" +
      "END;\n";

  /**
   * Marks metrics changed from history deltas between changes_ts (exclusive) and now minus ten
   * minutes (inclusive), then advances changes_ts to that upper bound. The first attempt covers
   * the whole window. If it fails, the window is split: 3 days gives 0.75 per quarter, so 0.5-day
   * steps from l_min_ts, with the last step clipped to l_max_ts. A further failure retries with
   * 0.04-day steps, and a failure after that re-raises. A window of 0.04 days or less re-raises at
   * once. Restarting from l_min_ts repeats committed steps, which is harmless because the MERGEs
   * only set is_changed to 1 or insert rows.
   */
  static final String HISTORY_POPULATE_CODE =
    "DECLARE\n" +
      "  l_min_ts DATE := NULL;\n" +
      "  l_max_ts DATE := NULL;\n" +
      "  l_prev_ts DATE := NULL;\n" +
      "  l_next_ts DATE := NULL;\n" +
      "  l_overall_interval NUMBER; -- overall number of days\n" +
      "  l_interval_div_by_4 NUMBER; -- above number divided by 4\n" +
      "  l_interval NUMBER := 1; -- number of days (used to split overall interval)\n" +
      "  l_split BOOLEAN := false; -- are we splitting into intervals?\n" +
      "  l_last_interval BOOLEAN := true; -- are we processing last interval?\n" +
      "BEGIN\n" +
      "  BEGIN\n" +
      "    SELECT ts_value INTO l_min_ts\n" +
      "      FROM mgmt_ocm_upl_props\n" +
      "     WHERE name = 'changes_ts';\n" +
      "  EXCEPTION WHEN NO_DATA_FOUND THEN\n" +
      "    raise_application_error(-20000, \n" +
      "      'Internal error: last update timestamp is unavailable to history-based code');\n" +
      "  END;\n\n" +
      "  -- select current timestamp minus 10 minutes (assumption: ECM history computation\n" +
      "  -- should be done within 10 minutes of when it starts)\n" +
      "  l_max_ts := sysdate - 1 / (24 * 6);\n\n" +
      "  l_prev_ts := l_min_ts;\n" +
      "  l_next_ts := l_max_ts;\n" +
      "  LOOP -- over intervals\n" +
      "    BEGIN\n\n" +
      "      -- update mgmt_ocm_upl_metrics with changes in the l_prev_ts to l_next_ts interval\n\n" +
      "      -- first, handle all new and old targets except for oracle homes \n" +
      "      MERGE INTO mgmt_ocm_upl_metrics p\n" +
      "      USING (\n\n" +
      "        SELECT DISTINCT s.new_left_target_name as target_name, s.target_type, \n" +
      "               s.snapshot_type, null as addl_target_info, h.table_name\n" +
      "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_ocm_upl_md_tbls h\n" +
      "         WHERE \n" +
      "           s.delta_type = 'HISTORY'\n" +
      "           AND e.row_guid = i.row_guid (+)\n" +
      "           AND (e.operation != 'SAME' OR e.operation IS NULL) \n" +
      "           AND s.delta_guid = e.delta_guid (+)\n" +
      "           AND s.delta_timestamp > l_prev_ts \n" +
      "           AND s.delta_timestamp <= l_next_ts \n" +
      "           AND s.target_type =  h.target_type\n" +
      "           AND s.snapshot_type = h.snapshot_type\n" +
      "           AND (i.collection_type = h.table_name OR e.delta_guid IS NULL)\n\n" +
      "         ) t\n" +
      "         ON (   p.target_type = t.target_type\n" +
      "            AND p.target_name = t.target_name\n" +
      "            AND p.snapshot_type = t.snapshot_type\n" +
      "            AND p.table_name = t.table_name\n" +
      "            AND p.addl_target_info is null \n" +
      "            )\n" +
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n" +
      "      COMMIT;\n\n" +
      "      -- handle oracle homes on new hosts\n"+
      "      MERGE INTO mgmt_ocm_upl_metrics p\n" +
      "      USING (\n\n" +
      "        SELECT DISTINCT s.target_name, 'host' as target_type, 'host_configuration' as snapshot_type, \n" +
      "               i.container_location as addl_target_info, h.table_name\n" +
      "          FROM (SELECT s.new_left_target_name as target_name -- cardinality hint? to drive overall query by timestamp index?\n" +
      "                  FROM mgmt_delta_snap s\n" +
      "                 WHERE s.delta_type = 'HISTORY'\n" +
      "                   AND s.delta_timestamp > l_prev_ts \n" +
      "                   AND s.delta_timestamp <= l_next_ts \n" +
      "                   AND s.target_type =  'host'\n" +
      "                   AND s.snapshot_type = 'host_configuration'\n" +
      "                   AND NOT EXISTS (SELECT * FROM mgmt_delta_entry e WHERE s.delta_guid = e.delta_guid)\n" +
      "               ) new_hosts,\n" +
      "               mgmt_ecm_snapshot s, mgmt_inv_container i,\n" +
      "               (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n" +
      "                   UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n" +
      "                   UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h\n" +
      "         WHERE s.target_name = new_hosts.target_name\n" +
      "           AND s.target_type = 'host'\n" +
      "           AND s.snapshot_type = 'host_configuration'\n" +
      "           AND s.is_current = 'Y'\n" +
      "           AND s.snapshot_guid = i.snapshot_guid   \n" +
      "           AND i.container_type != 'I'\n\n" +
      "          ) t \n" +
      "         ON (   p.target_type = t.target_type \n" +
      "            AND p.target_name = t.target_name \n" +
      "            AND p.snapshot_type = t.snapshot_type\n" +
      "            AND p.table_name = t.table_name\n" +
      "            AND p.addl_target_info = t.addl_target_info\n" +
      "            )\n" +
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n" +
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n" +
      "      COMMIT;\n\n" +

      "      -- handle inserts/deletes/updates to oracle homes on existing hosts\n" +
      "      MERGE INTO mgmt_ocm_upl_metrics p\n" +
      "      USING (\n\n" +
      "        SELECT DISTINCT s.new_left_target_name as target_name, \n" +
      "               'host' as target_type, 'host_configuration' as snapshot_type, \n" +
      "               iv.value as addl_target_info, i.collection_type as table_name\n" +
      "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_delta_id_values iv\n" +
      "         WHERE s.delta_type = 'HISTORY' \n" +
      "           AND s.delta_timestamp > l_prev_ts \n" +
      "           AND s.delta_timestamp <= l_next_ts \n" +
      "           AND s.target_type = 'host'\n" +
      "           AND s.snapshot_type = 'host_configuration'\n" +
      "           AND s.delta_guid = e.delta_guid\n" +
      "           AND e.operation != 'SAME' \n" +
      "           AND e.row_guid = i.row_guid\n" +
      "           and i.collection_type in \n" +
      "               ('ECM$HIST_INV_COMPONENTS', \n" +
      "                'ECM$HIST_INV_PATCHSETS',\n" +
      "                'ECM$HIST_INV_PATCHES')\n" +
      "           and iv.delta_ids_guid = i.row_guid\n" +
      "           and iv.name = 'CONTAINER_LOCATION'\n" +
      "           and iv.value not like 'N/A%'\n\n" +
      "      ) t\n" +
      "         ON (    p.target_type = t.target_type\n" +
      "             AND p.target_name = t.target_name\n" +
      "             AND p.snapshot_type = t.snapshot_type\n" +
      "             AND p.table_name = t.table_name\n" +
      "             AND p.addl_target_info = t.addl_target_info\n" +
      "             )\n" +
      "        WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "        WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n" +
      "             VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n" +
      "      COMMIT;\n\n" +
      "      IF (NOT l_split) OR l_last_interval THEN\n" +
      "        EXIT;\n" + // we are done!
      "      ELSE -- split is on and this was not the last interval\n" +
      "        l_prev_ts := l_next_ts;\n" +
      "        l_next_ts := l_next_ts + l_interval;\n" +
      "        IF l_next_ts >= l_max_ts THEN\n" +
      "          l_next_ts := l_max_ts;\n" +
      "          l_last_interval := true;\n" +
      "        END IF;\n" +
      "      END IF;\n\n" +
      "    EXCEPTION WHEN OTHERS THEN\n" +
      "      -- did we already try to split?\n"+
      "      IF l_split THEN \n" +
      "        IF l_interval > 0.04 THEN\n" +
      "          -- last try: attempt minimal interval\n" +
      "          l_interval := 0.04;\n" + // just under one hour
      "        ELSE -- already tried minimal interval\n" +
      "          RAISE;\n" +
      "        END IF;\n" +
      "      ELSE -- had not tried to split yet\n" +
      "        -- split interval: try to split into at least 4 parts\n" +
      "        -- but no more than one day and no less than about an hour each.\n" +
      "        l_overall_interval := l_max_ts - l_min_ts;\n" +
      "        l_interval_div_by_4 := l_overall_interval / 4;\n" +
      "        IF l_interval_div_by_4 >= 1 THEN -- 1 day\n" +
      "          l_interval := 1;\n" +
      "        ELSIF l_interval_div_by_4 >= 0.5 THEN -- 12 hours\n" +
      "          l_interval := 0.5;\n" +
      "        ELSIF l_interval_div_by_4 >= 0.25 THEN -- 6 hours\n" +
      "          l_interval := 0.25;\n" +
      "        ELSIF l_interval_div_by_4 >= 0.125 THEN -- 3 hours\n" +
      "          l_interval := 1/8;\n" +
      "        ELSIF l_overall_interval > 0.04 THEN -- just less than an hour \n" +
      "          l_interval := 0.04;\n" + // just under one hour
      "        ELSE\n" +
      "          RAISE; -- overall interval is already too short\n" +
      "        END IF;\n" +
      "      END IF;\n\n" +
      "      l_split := true;\n" +
      "      l_last_interval := false;\n" +
      "      l_prev_ts := l_min_ts;\n" +
      "      l_next_ts := l_prev_ts + l_interval;\n" +
      "    END;\n" +
      "  END LOOP;\n\n" +
      "  UPDATE mgmt_ocm_upl_props\n" +
      "     SET ts_value = l_max_ts\n" +
      "   WHERE name = 'changes_ts';\n\n" +
      "  COMMIT;\n" +
      "EXCEPTION WHEN OTHERS THEN\n\n" +
      "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -202, \n" +
      "    'Encountered a problem during history-based updates: ' ||\n"+
      "      SQLCODE || ': ' || SQLERRM,\n"+
      "    v_log_level_in =>  MGMT_GLOBAL.G_ERROR); \n" +
      "  RAISE;\n\n" +
      "END;\n";

  /**
   * Each periodic row whose last_update is NULL, or whose period elapsed before l_cur_date, flags
   * every matching metric as changed and is stamped with that same start time. Each row commits on
   * its own. If the single UPDATE fails, the chunked retry flags only rows still at 0, at most
   * MGMT_GLOBAL.MAX_COMMIT per commit, and stops after a chunk smaller than that limit. A failure
   * during the retry logs -203 with the row's keys and re-raises, which ends the cursor loop. Rows
   * handled earlier stay committed.
   */
  static final String PERIODIC_NON_HISTORY_POPULATE_CODE =
    "DECLARE \n" +
      "  l_cur_date DATE := sysdate;\n\n" +

      "  -- selects metrics to be updated \n" +
      "  CURSOR full_update_metrics IS\n" +
      "    SELECT target_type, snapshot_type, table_name\n" +
      "      FROM mgmt_ocm_upl_periodic_full f\n" +
      "     WHERE f.last_update IS NULL\n" +
      "        OR f.last_update + f.period < l_cur_date;\n" +
      "BEGIN\n\n" +

      "  FOR f IN full_update_metrics LOOP\n" +
      "    BEGIN \n" +
      "      UPDATE mgmt_ocm_upl_metrics m\n" +
      "         SET m.is_changed = 1\n" +
      "       WHERE m.target_type = f.target_type\n" +
      "         AND m.snapshot_type = f.snapshot_type\n" +
      "         AND m.table_name = f.table_name;\n\n" +

      "      UPDATE mgmt_ocm_upl_periodic_full pf \n" +
      "         SET pf.last_update = l_cur_date\n" +
      "       WHERE pf.target_type = f.target_type\n" +
      "         AND pf.snapshot_type = f.snapshot_type\n" +
      "         AND pf.table_name = f.table_name; \n\n" +

      "      COMMIT;\n\n" +

      "    EXCEPTION WHEN OTHERS THEN\n\n" +

      "      -- perform update in chunks\n"+
      "      DECLARE\n" +
      "        l_num NUMBER;\n" +
      "      BEGIN\n\n" +

      "        LOOP\n" +
      "          UPDATE mgmt_ocm_upl_metrics m\n" +
      "           SET m.is_changed = 1\n" +
      "         WHERE m.is_changed = 0\n" +
      "           AND m.target_type = f.target_type\n" +
      "           AND m.snapshot_type = f.snapshot_type\n" +
      "           AND m.table_name = f.table_name\n" +
      "           AND ROWNUM <= MGMT_GLOBAL.MAX_COMMIT; \n\n" +

      "          l_num := SQL%ROWCOUNT;\n\n" +

      "          COMMIT;\n\n" +

      "          EXIT WHEN l_num < MGMT_GLOBAL.MAX_COMMIT;\n" +
      "        END LOOP; \n\n" +

      "        UPDATE mgmt_ocm_upl_periodic_full pf\n" +
      "           SET pf.last_update = l_cur_date\n" +
      "         WHERE pf.target_type = f.target_type\n" +
      "           AND pf.snapshot_type = f.snapshot_type\n" +
      "           AND pf.table_name = f.table_name;\n\n" +

      "        COMMIT;\n\n" +

      "      EXCEPTION WHEN OTHERS THEN\n\n" +

      "        MGMT_LOG.LOG_ERROR('GCHARVESTER', -203, \n" +
      "          'Encountered a problem during full periodic updates for target type ' ||\n" +
      "          f.target_type || ', snapshot type ' || f.snapshot_type || ', metric ' || \n"+
      "          f.table_name || ': ' || SQLCODE || ': ' || SQLERRM,\n" +
      "          v_log_level_in =>  MGMT_GLOBAL.G_ERROR); \n\n" +

      "        RAISE;\n\n" +

      "      END;\n"+
      "    END;\n" +
      "  END LOOP; -- over full_update_metrics\n"+
      "END;\n";

  /**
   * Rebuilds the staging table so that each distinct target name and type pair in
   * mgmt_ocm_upl_metrics gets an idx counting from 1. The sequence is dropped, with the error
   * swallowed when it does not exist, and then recreated, so numbering restarts on every run. The
   * INSERT is dynamic because the sequence is created inside the same block, and static SQL naming
   * it could not compile before it exists.
   */
  static final String PREPARE_DATA_SHIPMENT_SQL =
    "BEGIN\n" +
      "  EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics_tmp';\n\n" +
      "  BEGIN\n"+
      "    EXECUTE IMMEDIATE 'DROP SEQUENCE mgmt_ocm_upl_seq';\n" +
      "  EXCEPTION WHEN OTHERS THEN NULL; -- ignore if it did not exist\n" +
      "  END;\n\n" +

      "  EXECUTE IMMEDIATE 'CREATE SEQUENCE mgmt_ocm_upl_seq INCREMENT BY 1 START WITH 1 \n"+
      "    MAXVALUE 1.0E28 MINVALUE 1 CYCLE NOORDER';\n\n" +

      "  EXECUTE IMMEDIATE\n" +
      "  'INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx)\n" +
      "   SELECT target_name, target_type, mgmt_ocm_upl_seq.nextval\n" +
      "     FROM (SELECT DISTINCT target_name, target_type \n" +
      "             FROM mgmt_ocm_upl_metrics\n" +
      "            ORDER BY target_name, target_type)';\n\n" +

      "  COMMIT;\n\n" +

      "END;\n";

  /**
   * Walks the staging idx range in batches of 512: a maximum of 1000 gives [1,513) and then
   * [513,1025). An empty staging table makes max(idx) NULL, so the WHILE condition is not true and
   * nothing runs. Per batch, the block deletes metric rows whose target is no longer in
   * mgmt_targets. It also deletes host home rows whose location is absent from the current host
   * configuration. Homes with fewer than three rows get the missing inventory tables inserted. The
   * matched branch assigns is_changed to itself, so existing flags stay unchanged.
   */
  static final String FIXUP_METRICS_SQL =
    "DECLARE \n"+
      "  BATCH_SIZE CONSTANT NUMBER := 512;\n\n" +

      "  l_prev_idx NUMBER := 1; -- previous index (inclusive)\n" +
      "  l_next_idx NUMBER := l_prev_idx + BATCH_SIZE; -- next index (exclusive)\n" +
      "  l_max_idx NUMBER := 1;\n" +
      "BEGIN\n\n" +

      "  SELECT max(idx) INTO l_max_idx FROM mgmt_ocm_upl_metrics_tmp;\n\n" +

      "  WHILE l_prev_idx <= l_max_idx LOOP -- for each batch of EM targets\n\n" +

      "    -- delete targets that no longer exist\n" +
      "    DELETE FROM mgmt_ocm_upl_metrics m \n" +
      "     WHERE EXISTS (\n" +
      "             SELECT * \n" +
      "               FROM mgmt_ocm_upl_metrics_tmp t\n" +
      "              WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n" +
      "                AND t.target_name = m.target_name\n" +
      "                AND t.target_type = m.target_type)\n" +
      "       AND NOT EXISTS (\n" +
      "             SELECT *\n" +
      "               FROM mgmt_targets tgt \n" +
      "              WHERE m.target_name = tgt.target_name\n" +
      "                AND m.target_type = tgt.target_type);\n\n" +

      "    COMMIT;\n\n" +

      "    -- delete no longer existing Oracle homes on hosts in the batch\n" +
      "    DELETE FROM mgmt_ocm_upl_metrics m \n" +
      "     WHERE m.target_type = 'host'\n" +
      "       AND m.addl_target_info IS NOT NULL\n" +
      "       AND EXISTS (\n" +
      "             SELECT * \n" +
      "               FROM mgmt_ocm_upl_metrics_tmp t\n" +
      "              WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n" +
      "                AND t.target_name = m.target_name\n" +
      "                AND t.target_type = m.target_type)\n" +
      "       AND NOT EXISTS (\n" +
      "             SELECT *\n" +
      "               FROM mgmt_ecm_snapshot s, mgmt_inv_container c\n" +
      "              WHERE s.target_name = m.target_name\n" +
      "                AND s.target_type = m.target_type\n" +
      "                AND s.snapshot_type = 'host_configuration'\n" +
      "                AND s.is_current = 'Y'\n" +
      "                AND s.snapshot_guid = c.snapshot_guid\n" +
      "                AND c.container_location = m.addl_target_info);\n\n" +

      "    COMMIT;\n\n" +

      "    FOR home IN -- get homes with missing metrics\n" +
      "      (SELECT target_name, addl_target_info\n" +
      "        FROM (SELECT /*+ LEADING(T)  USE_NL(T,M) INDEX(M MGMT_OCM_UPL_METRICS_UK) */ \n" +
      "                      m.target_name, m.addl_target_info, COUNT(*) metric_count\n" +
      "                 FROM mgmt_ocm_upl_metrics_tmp t, mgmt_ocm_upl_metrics m\n" +
      "                WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n" +
      "                  AND t.target_name = m.target_name\n" +
      "                  AND t.target_type = m.target_type\n" +
      "                  AND t.target_type = 'host'\n" +
      "                  AND m.addl_target_info IS NOT NULL\n" +
      "                  GROUP BY m.target_name, m.addl_target_info)\n" +
      "       WHERE metric_count < 3)\n" +
      "    LOOP\n" +
      "      -- insert missing metric rows\n" +
      "      MERGE INTO mgmt_ocm_upl_metrics p\n" +
      "      USING (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n" +
      "               UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n" +
      "               UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h\n" +
      "         ON (p.target_type = 'host'\n" +
      "        AND p.target_name = home.target_name\n" +
      "        AND p.addl_target_info = home.addl_target_info\n" +
      "        AND p.snapshot_type = 'host_configuration'\n" +
      "        AND p.table_name = h.table_name)\n" +
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = p.is_changed \n" +
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (home.target_name, 'host', 'host_configuration', h.table_name, home.addl_target_info);\n" +
      "    END LOOP;\n\n" +

      "    COMMIT;\n\n" +

      "    l_prev_idx := l_next_idx;  \n" +
      "    l_next_idx := l_next_idx + BATCH_SIZE;\n\n" +

      "  END LOOP; -- for each target batch\n" +
      "END;\n";

  /**
   * The single bind is the message text, logged under code -200 at error level. The other blocks
   * use -201 to -203 for their own failures.
   */
  static final String LOG_ERROR_TO_REP =
    "BEGIN\n" +
      "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -200, ?,\n" +
      "    v_log_level_in => MGMT_GLOBAL.G_ERROR);\n" +
      "END;    \n";

}
