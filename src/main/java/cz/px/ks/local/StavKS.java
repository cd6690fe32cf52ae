/*
 * Reads and writes the stav_ks table, which holds a state value and a database-side timestamp per
 * service and rozhr. readMetadata finds the table and resolves four mandatory columns, then builds
 * the insert, update and status query from the detected column names. Insert and update share one
 * parameter layout, so setParams serves both. alreadyRunning reads the row with sluzba 'KS' and
 * reports whether its state is active and was refreshed less than ten seconds ago, measured on the
 * database clock.
 */
package cz.px.ks.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class StavKS extends AbstractTable {

    private static final Logger LOG = LogManager.getLogger(StavKS.class);

    private static final String COLUMN_SLUZBA = "sluzba";
    private static final String COLUMN_STAV = "stav";
    private static final String COLUMN_ROZHR = "rozhr";
    private static final String COLUMN_CAZPRA = "cazpra";

    private Column columnSluzba;
    private Column columnStav;
    private Column columnRozhr;
    private Column columnCazpra;

    private String sqlInsert;
    private String sqlUpdate;
    private String sqlCheckAlreadyRunning;

    StavKS() {

    }

    void readMetadata(Connection con) throws MissingColumn, MissingTable, SQLException {
        // Detection must come first: buildSql reads the resolved columns and tableName.
        detectTable(con, "stav_ks");

        buildSql();
    }

    @Override
    void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException {
        // All four columns are requested as non-optional.
        columnRozhr = getColumn(meta, COLUMN_ROZHR, false);
        columnSluzba = getColumn(meta, COLUMN_SLUZBA, false);
        columnStav = getColumn(meta, COLUMN_STAV, false);
        columnCazpra = getColumn(meta, COLUMN_CAZPRA, false);
    }


    private void buildSql() {
        StringBuilder b = new StringBuilder();

        b.append("insert into ").append(tableName).append(" (");
        b.append(columnCazpra.name);
        b.append(", ").append(columnStav.name);
        b.append(", ").append(columnSluzba.name);
        b.append(", ").append(columnRozhr.name);
        b.append(") values (");
        // The timestamp column is set by the JDBC escape {fn now()} on the database side; the
        // three placeholders are stav, sluzba and rozhr.
        b.append("{fn now()}, ?, ?, ?)");

        sqlInsert = b.toString();

        LOG.info("SQL for 'STAV_KS' insert is: " + sqlInsert);

        b = new StringBuilder();
        b.append("update ").append(tableName).append(" set ");
        b.append(columnCazpra.name).append(" = {fn now()}");
        // Parameter order is stav, sluzba, rozhr, the same as in the insert.
        b.append(", ").append(columnStav.name).append(" = ?");
        b.append(" where ");
        b.append(columnSluzba.name).append(" = ? and ");
        b.append(columnRozhr.name).append(" = ?");

        sqlUpdate = b.toString();

        LOG.info("SQL for 'STAV_KS' update is: " + sqlUpdate);

        b = new StringBuilder();
        // The current time is read from the database in the same query, so the age check compares
        // two database timestamps and does not depend on the local clock.
        b.append("select ").append(columnCazpra.name).append(" tm_ks, {fn now()} tm_now, ");
        b.append(columnStav.name).append(" stav");
        b.append(" from ").append(tableName).append(" where ");
        b.append(columnSluzba.name).append(" = 'KS'");

        sqlCheckAlreadyRunning = b.toString();

        LOG.info("SQL for 'STAV_KS' check already running is: " + sqlCheckAlreadyRunning);
    }

    PreparedStatement prepareUpdate(Connection con) throws SQLException {
        return con.prepareStatement(sqlUpdate);
    }

    PreparedStatement prepareInsert(Connection con) throws SQLException {
        return con.prepareStatement(sqlInsert);
    }

    /**
     * Arguments arrive as sluzba, rozhr, stav but are bound as stav, sluzba, rozhr to match both
     * statements.
     */
    void setParams(String sluzba, String rozhr, String stav, PreparedStatement s) throws SQLException {
        s.setString(1, stav);
        s.setString(2, sluzba);
        s.setString(3, rozhr);
    }


    /**
     * Returns -1 when no 'KS' row exists, 1 when it is active and fresh, and 0 otherwise; only the
     * first matching row is read.
     */
    int alreadyRunning(Connection con) throws SQLException {
        try (Statement statement = con.createStatement()) {
            ResultSet resultSet = statement.executeQuery(sqlCheckAlreadyRunning);
            if (resultSet.next()) {
                Timestamp tmKs = resultSet.getTimestamp("tm_ks");
                Timestamp tmNow = resultSet.getTimestamp("tm_now");
                String stav = resultSet.getString("stav");
                // A row with no timestamp or no state counts as not running.
                if (tmKs == null || stav == null)
                    return 0;
                // Any state other than "n" counts as active.
                boolean active = !stav.equals("n");
                Duration diff = Duration.between(tmKs.toInstant(), tmNow.toInstant());
                // Only whole seconds are compared: a 9.8 s gap gives 9 and returns 1, a 10.2 s gap
                // gives 10 and returns 0; a timestamp later than now gives a negative gap and also
                // returns 1.
                if (active && diff.get(ChronoUnit.SECONDS) < 10)
                    return 1;
                return 0;
            }
            else
                return -1;
        }
    }


}
