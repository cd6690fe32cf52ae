package cz.px.ks.local;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * A table of the local database whose name and columns are detected from its metadata.
 */
abstract class AbstractTable {

    String tableName;

    /** A detected column. */
    static class Column {
        final String name;
        private final int type;

        Column(String name, int type) {
            this.name = name;
            this.type = type;
        }

        boolean isText() {
            return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR
                    || type == Types.NCHAR || type == Types.NVARCHAR || type == Types.LONGNVARCHAR;
        }
    }

    /** None of the names is a table of the database. */
    static class MissingTable extends Exception {
        MissingTable(String name) {
            super("Missing table: " + name);
        }
    }

    /** A mandatory column is missing. */
    static class MissingColumn extends Exception {
        final String columnName;

        MissingColumn(String columnName, String tableName) {
            super("Missing column '" + columnName + "' in table " + tableName);
            this.columnName = columnName;
        }
    }

    /** Takes the first name that answers a query and hands its metadata to detectColumns. */
    void detectTableName(Statement s, String... names) throws MissingTable, MissingColumn, SQLException {
        for (String name : names) {
            ResultSetMetaData meta;
            try {
                ResultSet rs = s.executeQuery("select * from " + name + " where 1 = 0");
                meta = rs.getMetaData();
            }
            catch (SQLException e) {
                continue;
            }
            tableName = name;
            detectColumns(meta);
            return;
        }
        throw new MissingTable(names[0]);
    }

    /** Detects the table under its lower or upper case name. */
    void detectTable(Connection con, String name) throws MissingTable, MissingColumn, SQLException {
        try (Statement s = con.createStatement()) {
            detectTableName(s, name.toLowerCase(), name.toUpperCase());
        }
    }

    abstract void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException;

    /** Column of that name in any letter case; null when optional and absent. */
    Column getColumn(ResultSetMetaData meta, String name, boolean optional) throws MissingColumn, SQLException {
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (meta.getColumnName(i).equalsIgnoreCase(name))
                return new Column(meta.getColumnName(i), meta.getColumnType(i));
        }
        if (optional)
            return null;
        throw new MissingColumn(name, tableName);
    }

    void deleteTable(Connection con) throws SQLException {
        try (Statement s = con.createStatement()) {
            s.executeUpdate("delete from " + tableName);
        }
    }

    /** Insert statement with one parameter per column. */
    String insertSql(Column... columns) {
        StringBuilder b = new StringBuilder("insert into ").append(tableName).append(" (");
        for (int i = 0; i < columns.length; i++)
            b.append(i > 0 ? ", " : "").append(columns[i].name);
        return b.append(") values (?").append(", ?".repeat(columns.length - 1)).append(")").toString();
    }
}
