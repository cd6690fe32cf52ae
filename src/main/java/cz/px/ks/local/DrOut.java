/*
 * Maps the DR_OUT results table. After detectColumns resolves the five columns, prepare builds an
 * insert and setParams fills it from a response: cisprik and service code come from the response's
 * request, and text and record count come from its header. maxCisprik reads back the highest
 * cisprik stored, which Local uses as the point to resume reading requests from.
 */
package cz.px.ks.local;

import cz.px.ks.model.PxResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Results table DR_OUT: one row per request with its result code.
 */
class DrOut extends AbstractTable {

    private Column cisprik;
    private Column kodslu;
    private Column nako;
    private Column text;
    private Column pocet;

    @Override
    void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException {
        cisprik = getColumn(meta, "cisprik", false);
        kodslu = getColumn(meta, "kodslu", false);
        nako = getColumn(meta, "nako", false);
        text = getColumn(meta, "text", false);
        pocet = getColumn(meta, "pocet", false);
    }

    PreparedStatement prepare(Connection con) throws SQLException {
        return con.prepareStatement(insertSql(cisprik, kodslu, nako, text, pocet));
    }

    /**
     * The result code is passed in as its own argument and is not taken from the header.
     * response.request has to be non-null, because its cisprik and service code are read.
     */
    void setParams(String nakoValue, PxResponse response, PreparedStatement s) throws SQLException {
        s.setLong(1, response.request.cisprik.value());
        s.setLong(2, response.request.serviceCode.toInt());
        s.setString(3, nakoValue);
        s.setString(4, response.header.text());
        s.setInt(5, response.header.count());
    }

    /** The greatest cisprik written so far, 0 for an empty table. */
    long maxCisprik(Connection con) throws SQLException {
        try (Statement s = con.createStatement();
                ResultSet rs = s.executeQuery("select max(" + cisprik.name + ") from " + tableName)) {
            // On an empty table, max returns one row holding SQL NULL, and getLong reads that as
            // 0.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }
}
