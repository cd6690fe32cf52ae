/*
 * Prints the byte offset and length of each field of the PPO record definitions held in local
 * database tables, for each remote server that is configured. It reads the database URL and server
 * URLs from conf/config.ini and the table names from conf/tablemap.ini, takes the database login
 * from system properties or the console, and runs readPPO once per enabled server. readPPO walks
 * the definition rows in order and keeps a running offset that restarts at 2 for each new kodslu.
 */
package cz.px.ks;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Prints the offset and length of every field of the PPO definitions.
 *
 * Fields are separated by 3 characters, fields of type T are 26 characters long
 * and fields of type B, X and Y are skipped.
 *
 * First field is always at offset = 2.
 */
public class CalculateFieldOffsets {

    public static void main(final String[] args) throws Exception
    {
        // Both files are read before any connection is opened, so a missing file ends the run with
        // an exception.
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("conf/config.ini")) {
            config.load(in);
        }

        Properties tableMap = new Properties();
        try (FileInputStream in = new FileInputStream("conf/tablemap.ini")) {
            tableMap.load(in);
        }

        // System properties take priority; the console is used only for values that were not
        // passed with -D.
        String user = System.getProperty("DB_USER");
        String password = System.getProperty("DB_PASSWORD");
        if (user == null)
            user = System.console().readLine("DB User: ");
        if (password == null)
            password = new String(System.console().readPassword("DB Password: "));

        try (Connection connection = DriverManager.getConnection(config.getProperty("localdb_url"), user, password))
        {
            // Only servers that are configured and not disabled are processed.

            final String pse = config.getProperty("pse_url");
            // A blank value or the word "disabled" in any letter case skips that server's table.
            if (!(pse.isBlank() || pse.equalsIgnoreCase("disabled")))
                readPPO(connection, tableMap.getProperty("1000140397"));

            final String cdcp = config.getProperty("cdcp_url");
            if (!(cdcp.isBlank() || cdcp.equalsIgnoreCase("disabled")))
                readPPO(connection, tableMap.getProperty("1500140397"));
        }
    }
    
    static void readPPO(final Connection connection, final String tableName) throws SQLException
    {
        // Rows are kept only when characters 6–7 of kodslu's text form are "10" or "20" and
        // characters 8–10 are not "001" or "999". Sorting by kodslu and then poradi delivers each
        // definition's fields together and in record order, which the running offset depends on.
        String sql = 
            "select kodslu, jmeno, typ, delka\n" +
            "from " + tableName + "\n" +
            "where substring(cast(kodslu as varchar), 6, 2) in ('10', '20')\n" +
            "  and substring(cast(kodslu as varchar), 8, 3) not in ('001', '999')\n" +
            "order by kodslu, poradi";

        try(Statement statement = connection.createStatement())
        {
            ResultSet rs = statement.executeQuery(sql);
            // prevKodslu starts at 0, so the first row with a nonzero kodslu starts a new
            // definition and resets the offset.
            int prevKodslu = 0;
            int offset = 0;
            while (rs.next())
            {
                int kodslu = rs.getInt("kodslu");
                String jmeno = rs.getString("jmeno");
                String typ = rs.getString("typ");
                int delka = rs.getInt("delka");

                if (prevKodslu != kodslu)
                    offset = 2;

                // Fields of type B, X and Y are neither printed nor counted, so they take no space
                // in the offsets.
                if (!(typ.equals("B") || typ.equals("X") || typ.equals("Y")))
                {
                    if (typ.equals("T"))
                        delka = 26;
                    System.out.printf("%d, %10s, %1s, %5d, %5d%n", kodslu, jmeno, typ, offset, delka);
                    // Each field is followed by a 3-character gap. For example, a 5-long field at
                    // offset 2 moves the next one to 10, and a T field at 10 counts as 26, so the
                    // field after it starts at 39.
                    offset += delka + 3;                
                }
                prevKodslu = kodslu;
            }
        }
    }
}
