/*
 * Maps the DR_IT table: detectColumns resolves its four columns from result-set metadata, prepare
 * builds one insert statement from them, and setParams fills that statement for each record.
 * detectColumns has to run before prepare, because the insert is built from the resolved column
 * names.
 */
package cz.px.ks.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Records table DR_IT: one flat text row per returned or fed record.
 */
class DrIt extends AbstractTable {

    private Column cisprik;
    private Column porcis;
    private Column kodslu;
    private Column data;

    @Override
    void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException {
        cisprik = getColumn(meta, "cisprik", false);
        porcis = getColumn(meta, "porcis", false);
        kodslu = getColumn(meta, "kodslu", false);
        data = getColumn(meta, "data", false);
    }

    PreparedStatement prepare(Connection con) throws SQLException {
        return con.prepareStatement(insertSql(cisprik, porcis, kodslu, data));
    }

    /**
     * Indexes 1 to 4 follow the column order cisprik, porcis, kodslu, data passed in prepare. The
     * int service code is bound with setLong.
     */
    void setParams(long cisprikValue, long porcisValue, int kodsluValue, String dataValue, PreparedStatement s)
            throws SQLException {
        s.setLong(1, cisprikValue);
        s.setLong(2, porcisValue);
        s.setLong(3, kodsluValue);
        s.setString(4, dataValue);
    }
}
