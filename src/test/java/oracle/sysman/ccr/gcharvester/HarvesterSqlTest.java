/*
 * Runs each HarvesterSql statement against a private H2 in-memory database that is built before
 * every test and dropped when its connection closes. Tests seed rows through the insert helpers,
 * execute the statement under test through run(), and compare the result with lists built by
 * row(). For a query, run() returns rows of column values; for an update, it returns the count of
 * changed rows. table() reads a whole table back in a fixed order so that a test can check side
 * effects.
 */
package oracle.sysman.ccr.gcharvester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the statements of HarvesterSql, unchanged, on H2 in MODE=Oracle with the shipped schema
 * and stubs/repository.sql; each test starts on a fresh in-memory database.
 */
class HarvesterSqlTest
{
  /**
   * Fixed timestamp shared by the property tests; the changes-and-resync test expects its text
   * form followed by GMT.
   */
  private static final Timestamp TS = Timestamp.valueOf("2026-01-02 03:04:05");

  /**
   * Opened by openDatabase and closed by closeDatabase, so every helper and test uses the one
   * database of the current test.
   */
  private Connection conn;

  @BeforeEach
  void openDatabase() throws SQLException
  {
    // An unnamed mem URL gives a database that only this connection sees, and MODE=Oracle lets the
    // Oracle-dialect statements run unchanged.
    conn = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
    try (Statement st = conn.createStatement())
    {
      // The schema script runs first, so the stub script runs on top of the tables it creates.
      st.execute("RUNSCRIPT FROM 'classpath:/oracle/sysman/ccr/gcharvester/schema.sql'");
      // Without the classpath prefix, H2 reads this script as a file relative to the working
      // directory.
      st.execute("RUNSCRIPT FROM 'stubs/repository.sql'");
    }
  }

  @AfterEach
  void closeDatabase() throws SQLException
  {
    conn.close();
  }

  /**
   * Runs sql with the binds and returns its rows, each as a list of column values; for an update,
   * the count of rows it changed.
   */
  private Object run(String sql, Object... binds) throws SQLException
  {
    try (PreparedStatement ps = conn.prepareStatement(sql))
    {
      for (int i = 0; i < binds.length; i++)
      {
        // JDBC parameters are 1-based, and setObject takes the SQL type from each Java value, such
        // as an Integer, a Timestamp, a String or null.
        ps.setObject(i + 1, binds[i]);
      }
      // execute returns false when the statement produced an update count rather than a result
      // set, so the count comes back as an Integer.
      if (!ps.execute())
      {
        return ps.getUpdateCount();
      }
      List<List<Object>> rows = new ArrayList<>();
      try (ResultSet rs = ps.getResultSet())
      {
        while (rs.next())
        {
          List<Object> row = new ArrayList<>();
          for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
          {
            Object value = rs.getObject(c);
            // Numeric columns come back as BigDecimal, so they are turned into Integer to let
            // expected rows use plain ints; intValueExact throws if the value has a fraction or
            // exceeds the int range.
            row.add(value instanceof BigDecimal ? Integer.valueOf(((BigDecimal) value).intValueExact()) : value);
          }
          rows.add(row);
        }
      }
      return rows;
    }
  }

  /** Rows of one table, as run() gives them. */
  private Object table(String columns, String table) throws SQLException
  {
    // The same column list serves for selecting and for ORDER BY, which makes the row order
    // deterministic.
    return run("SELECT " + columns + " FROM " + table + " ORDER BY " + columns);
  }

  private static List<Object> row(Object... values)
  {
    // Arrays.asList accepts nulls, unlike List.of, and List equality compares elements only, so
    // these rows equal the ArrayLists that run() builds.
    return Arrays.asList(values);
  }

  private void insertProperty(String name, Integer num, Timestamp ts, String str) throws SQLException
  {
    run("INSERT INTO mgmt_ocm_upl_props (name, num_value, ts_value, str_value) VALUES (?, ?, ?, ?)",
        name, num, ts, str);
  }

  private void insertMetric(String name, String type, String snapshot, String table, String addl,
                            int changed) throws SQLException
  {
    run("INSERT INTO mgmt_ocm_upl_metrics (target_name, target_type, snapshot_type, table_name, " +
        "addl_target_info, is_changed) VALUES (?, ?, ?, ?, ?, ?)", name, type, snapshot, table, addl, changed);
  }

  @Test
  void propertyGettersReadTheirOwnColumnOfTheNamedRow() throws SQLException
  {
    insertProperty("p", 7, TS, "text");
    insertProperty("q", 8, null, "other");
    assertEquals(List.of(row(7)), run(HarvesterSql.GET_NUMERIC_PROPERTY, "p"));
    assertEquals(List.of(row(TS)), run(HarvesterSql.GET_TS_PROPERTY, "p"));
    assertEquals(List.of(row("text")), run(HarvesterSql.GET_STRING_PROPERTY, "p"));
    // An unknown name yields no rows at all, not a row holding null.
    assertEquals(List.of(), run(HarvesterSql.GET_NUMERIC_PROPERTY, "missing"));
  }

  @Test
  void deletePropertyRemovesTheNamedRowOnly() throws SQLException
  {
    insertProperty("p", 1, null, null);
    insertProperty("q", 2, null, null);
    assertEquals(1, run(HarvesterSql.DELETE_PROPERTY, "p"));
    assertEquals(0, run(HarvesterSql.DELETE_PROPERTY, "missing"));
    assertEquals(List.of(row("q")), table("name", "mgmt_ocm_upl_props"));
  }

  @Test
  void changesAndResyncTsGiveOneRowWithOrWithoutProperties() throws SQLException
  {
    // The statement yields one row of nulls even when the property table is empty.
    assertEquals(List.of(row(null, null)), run(HarvesterSql.GET_CHANGES_AND_RESYNC_TS));
    insertProperty("changes_ts", null, TS, null);
    insertProperty("last_full_resync_ts_gmt", null, TS, null);
    assertEquals(List.of(row("a", "2026-01-02 03:04:05 GMT")), run(HarvesterSql.GET_CHANGES_AND_RESYNC_TS));
  }

  @Test
  void maxStagingIdxIsNullWhenEmptyElseTheHighest() throws SQLException
  {
    // The cast makes null a single element; without it, the varargs array itself would be null.
    assertEquals(List.of(row((Object) null)), run(HarvesterSql.GET_MAX_STAGING_IDX));
    // Index 2 is inserted before 1, so the check does not just return the last row inserted.
    run("INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx) VALUES ('a', 'host', 2)");
    run("INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx) VALUES ('b', 'host', 1)");
    assertEquals(List.of(row(2)), run(HarvesterSql.GET_MAX_STAGING_IDX));
  }

  @Test
  void populateStatementsKeepBindsInColumnOrder() throws SQLException
  {
    run(HarvesterSql.POPULATE_MD_TBL, "host", "host_configuration", "T1", "H");
    run(HarvesterSql.POPULATE_PERIODIC_FULL_TBL, "host", "host_configuration", "T2", 7);
    assertEquals(List.of(row("host", "host_configuration", "T1", "H")),
                 table("target_type, snapshot_type, table_name, kind", "mgmt_ocm_upl_md_tbls"));
    // The last_update column is not bound by the populate statement, so it stays null.
    assertEquals(List.of(row("host", "host_configuration", "T2", 7, null)),
                 table("target_type, snapshot_type, table_name, period, last_update", "mgmt_ocm_upl_periodic_full"));
  }

  @Test
  void metadataVersionIsNullsUntilStored() throws SQLException
  {
    assertEquals(List.of(row(null, null)), run(HarvesterSql.GET_REPOSITORY_METADATA_VERSION));
    insertProperty("major_version", 3, null, null);
    insertProperty("minor_version", 1, null, null);
    assertEquals(List.of(row(3, 1)), run(HarvesterSql.GET_REPOSITORY_METADATA_VERSION));
  }

  @Test
  void targetMetricsShowChangedTablesInOrderAndLowerWindowsInfo() throws SQLException
  {
    // Two hosts differ only in category_prop_1, which decides whether the fourth column is filled.
    run("INSERT INTO mgmt_targets (target_guid, target_name, target_type, category_prop_1) VALUES " +
        "(HEXTORAW('01'), 'win', 'host', 'Windows'), (HEXTORAW('02'), 'lin', 'host', 'Linux')");
    insertMetric("win", "host", "host_configuration", "T1", null, 1);
    insertMetric("win", "host", "host_configuration", "T2", null, 1);
    // T3 is unchanged (0), so it must not appear in the result.
    insertMetric("win", "host", "host_configuration", "T3", null, 0);
    insertMetric("win", "host", "host_configuration", "I1", "C:\\Home", 1);
    insertMetric("win", "host", "a_snapshot", "T4", null, 1);
    insertMetric("lin", "host", "host_configuration", "I1", "/Home", 1);
    // In the expected order, a_snapshot comes before host_configuration, T2 comes before T1, and
    // the row with additional info comes last; only the Windows target gets the lowercased copy of
    // that info.
    assertEquals(List.of(row(null, "a_snapshot", "T4", null),
                         row(null, "host_configuration", null, null),
                         row(null, "host_configuration", "T2", null),
                         row(null, "host_configuration", "T1", null),
                         row("C:\\Home", "host_configuration", "I1", "c:\\home")),
                 run(HarvesterSql.GET_TARGET_METRICS, "host", "win"));
    assertEquals(List.of(row("/Home", "host_configuration", "I1", null)),
                 run(HarvesterSql.GET_TARGET_METRICS, "host", "lin"));
  }

  @Test
  void clearTargetMetricsTouchOnlyTheirOwnRows() throws SQLException
  {
    // T1 matches the null-info clear and T2 matches the X clear; T3 (other info), T4 (other
    // snapshot) and T5 (other target) must keep is_changed 1.
    insertMetric("h", "host", "s", "T1", null, 1);
    insertMetric("h", "host", "s", "T2", "X", 1);
    insertMetric("h", "host", "s", "T3", "Y", 1);
    insertMetric("h", "host", "other", "T4", null, 1);
    insertMetric("g", "host", "s", "T5", null, 1);
    assertEquals(1, run(HarvesterSql.CLEAR_TARGET_METRICS_W_NULL_ADDL_INFO, "h", "host", "s"));
    assertEquals(1, run(HarvesterSql.CLEAR_TARGET_METRICS_W_NON_NULL_ADDL_INFO, "h", "host", "s", "X"));
    assertEquals(List.of(row("T1", 0), row("T2", 0), row("T3", 1), row("T4", 1), row("T5", 1)),
                 table("table_name, is_changed", "mgmt_ocm_upl_metrics"));
  }
}
