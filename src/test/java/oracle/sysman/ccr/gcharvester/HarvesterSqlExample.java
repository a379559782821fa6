package oracle.sysman.ccr.gcharvester;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Example caller: prints a target's metrics, clears their changed flags as an upload does once it
 * has shipped them, commits, and prints the metrics again.
 */
public class HarvesterSqlExample
{
  public static void main(String[] args) throws SQLException
  {
    if (args.length < 3)
    {
      System.err.println("usage: HarvesterSqlExample <jdbc-url> <target-type> <target-name>");
      System.exit(2);
    }
    String targetType = args[1];
    String targetName = args[2];
    try (Connection conn = DriverManager.getConnection(args[0]))
    {
      conn.setAutoCommit(false);
      for (List<String> shipped : printMetrics(conn, targetType, targetName))
      {
        String addlInfo = shipped.get(0);
        try (PreparedStatement ps = conn.prepareStatement(addlInfo == null
            ? HarvesterSql.CLEAR_TARGET_METRICS_W_NULL_ADDL_INFO
            : HarvesterSql.CLEAR_TARGET_METRICS_W_NON_NULL_ADDL_INFO))
        {
          ps.setString(1, targetName);
          ps.setString(2, targetType);
          ps.setString(3, shipped.get(1));
          if (addlInfo != null)
          {
            ps.setString(4, addlInfo);
          }
          ps.executeUpdate();
        }
      }
      conn.commit();
      System.out.println("-- after clearing");
      printMetrics(conn, targetType, targetName);
    }
  }

  /**
   * Prints the rows of GET_TARGET_METRICS for the target, tab-separated, and returns the distinct
   * pairs of additional info and snapshot type that they hold.
   */
  private static Set<List<String>> printMetrics(Connection conn, String targetType, String targetName)
    throws SQLException
  {
    Set<List<String>> printed = new LinkedHashSet<>();
    try (PreparedStatement ps = conn.prepareStatement(HarvesterSql.GET_TARGET_METRICS))
    {
      ps.setString(1, targetType);
      ps.setString(2, targetName);
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
        {
          System.out.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3) + "\t" +
                             rs.getString(4));
          printed.add(Arrays.asList(rs.getString(1), rs.getString(2)));
        }
      }
    }
    return printed;
  }
}
