package cz.px.ks.local;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Requests table DR_IN, read by KS.
 */
class DrIn extends AbstractTable {

    private Column cisprik;
    private Column kodslu;
    private Column data;

    @Override
    void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException {
        cisprik = getColumn(meta, "cisprik", false);
        kodslu = getColumn(meta, "kodslu", false);
        data = getColumn(meta, "data", false);
    }

    /** Rows with a cisprik greater than the parameter, in cisprik order. */
    String selectSql() {
        return "select " + cisprik.name + ", " + kodslu.name + ", " + data.name
                + " from " + tableName + " where " + cisprik.name + " > ? order by " + cisprik.name;
    }
}
