/*
 * Maps a service's output fields onto the columns of a per-service download table and inserts
 * response records into it. readMetadata detects the table name, and detectColumns fills the
 * ordered column list from the service's output fields. On success readMetadata builds one
 * parameterized insert whose column order matches that list. Callers then get a statement from
 * prepare and bind each record with setParams, which walks the same list to fill parameters. A
 * false return from readMetadata means the table is not used and records go to DR_IT instead.
 */
package cz.px.ks.local;

import cz.px.ks.definiton.FieldType;
import cz.px.ks.definiton.OutputFieldDefinition;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.PxRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DlTable extends AbstractTable {
    private static final Logger LOG = LogManager.getLogger(DlTable.class);

    /**
     * Static, so setAllowNulls changes the setting for every DlTable instance at once.
     */
    private static boolean allowNulls = false;

    public static void setAllowNulls(boolean allowNulls) {
        DlTable.allowNulls = allowNulls;
    }

    private final ServiceDefinition definition;

    /**
     * Pairs an output field with its matched column: the definition supplies the value type and
     * record key, and the column decides between string and typed binding.
     */
    private static class Field {
        final OutputFieldDefinition definition;
        final Column column;

        Field(OutputFieldDefinition definition, Column column) {
            this.definition = definition;
            this.column = column;
        }
    }

    /**
     * The order of this list sets both the column order in sqlInsert and the parameter index in
     * setParams, so the two stay aligned only while the list is unchanged after buildSql.
     */
    private final ArrayList<Field> columns = new ArrayList<>();
    private String sqlInsert;

    DlTable(ServiceDefinition definition) {
        this.definition = definition;
    }

    /**
     * Both case forms of the configured name are passed to detection; any missing table, missing
     * mandatory column or empty mapping is logged and turned into false rather than thrown.
     */
    boolean readMetadata(Connection con, String configuredTableName) throws SQLException {
        try (Statement s = con.createStatement()) {
            detectTableName(s, configuredTableName.toLowerCase(), configuredTableName.toUpperCase());
        }
        catch (MissingTable e) {
            LOG.warn("Download table '" + configuredTableName + "' not found in local database. Table 'DR_IT' will be used instead.");
            return false;
        }
        catch (MissingColumn e) {
            // This sentinel name is the one detectColumns throws when no field matched a column.
            if (e.columnName.equals("-NO-COLUMNS-"))
                LOG.warn("Download table '" + configuredTableName + "' not used. Reason: No columns detected. Table 'DR_IT' will be used instead.");
            else
                LOG.warn("Download table '" + configuredTableName + "' not used. Reason: Missing mandatory column '" + e.columnName + "'. Table 'DR_IT' will be used instead.");
            return false;
        }
        // Runs only after detection succeeded, because it needs tableName and a non-empty columns
        // list.
        buildSql();
        return true;
    }

    @Override
    void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException {
        for(OutputFieldDefinition f : definition.outputFields()) {
            // Fields of types B, X and Y never get a column and are never written.
            if (f.type().is(FieldType.ID.B, FieldType.ID.X, FieldType.ID.Y))
                continue;
            Column c = getColumn(meta, f.dbName, f.isOptional());
            // A null column is skipped, so only matched fields take part in the insert.
            if (c != null)
                columns.add(new Field(f, c));
        }

        // Guarantees buildSql gets at least one column, so the repeat count below is never
        // negative.
        if (columns.size() == 0)
            throw new MissingColumn("-NO-COLUMNS-", tableName);
    }

    private void buildSql() {
        StringBuilder b = new StringBuilder();

        b.append("insert into ").append(tableName).append(" (");

        boolean comma = false;
        for(Field f : columns) {
            if (comma)
                b.append(", ");
            b.append(f.column.name);
            comma = true;
        }

        // The first placeholder is written directly and the rest repeated; with 3 columns this
        // gives "values (?, ?, ?)".
        b.append(") values (?");
        b.append(", ?".repeat(columns.size() - 1));
        b.append(")");

        sqlInsert = b.toString();

        LOG.info("SQL for table '" + tableName + "' is: " + sqlInsert);
    }

    PreparedStatement prepare(Connection con) throws SQLException {
        return con.prepareStatement(sqlInsert);
    }

    void setParams(PxRecord r, PreparedStatement s, ServiceDefinition serviceDefinition) throws SQLException {
        // JDBC parameters are 1-based, so idx is incremented before each use.
        int idx = 0;
        for (Field f : columns) {
            idx++;
            FieldType fType = f.definition.type();
            // simple return value is stored under an empty key
            String key = definition.isSimpleReturnValue() ? "" : f.definition.name();
            // A field missing from the record is converted from an empty string rather than bound
            // as null.
            String fValue = r.getField(key).orElse("");
            // Text columns receive the field's string representation; other columns receive a
            // typed object from the field type.
            if (f.column.isText()) {
                s.setString(idx, fType.toDbRepresentation(fValue));
            }
            else {
                s.setObject(idx, fType.toDbObject(fValue));
            }
        }
    }

}
