/*
 * Holds the metadata of DR_IN, DR_OUT, DR_IT and STAV_KS. read has to run on a connection before
 * any table is used, and the first missing table or column raises its exception, so the remaining
 * tables are not read.
 */
package cz.px.ks.local;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Metadata of the tables KS works with.
 */
class Meta {

    final DrIn drIn = new DrIn();
    final DrOut drOut = new DrOut();
    final DrIt drIt = new DrIt();
    final StavKS stavKS = new StavKS();
    DlTables dlTables = new DlTables();

    void read(Connection con) throws AbstractTable.MissingTable, AbstractTable.MissingColumn, SQLException {
        drIn.detectTable(con, "dr_in");
        drOut.detectTable(con, "dr_out");
        drIt.detectTable(con, "dr_it");
        stavKS.readMetadata(con);
    }
}
