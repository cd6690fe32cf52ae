package cz.px.ks.local;

import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Download tables of the services listed in conf/tablemap.ini (full kodslu = table name).
 */
class DlTables {

    private static final Logger LOG = LogManager.getLogger(DlTables.class);

    private final Map<ServiceCode, DlTable> tables = new HashMap<>();

    /** Keeps each mapped table that exists and fits the service's definition. */
    void read(Connection con, ApiDefinition definition) throws SQLException {
        Properties map = new Properties();
        try (FileInputStream in = new FileInputStream("conf/tablemap.ini")) {
            map.load(in);
        }
        catch (IOException e) {
            LOG.warn("No download tables, cannot read conf/tablemap.ini: " + e.getMessage());
        }
        for (String key : map.stringPropertyNames()) {
            ServiceCode sc = ServiceCode.from(key);
            Optional<ServiceDefinition> def = definition.get(sc);
            if (def.isEmpty()) {
                LOG.warn("Download table for unknown service " + key + " not used");
                continue;
            }
            DlTable t = new DlTable(def.get());
            if (t.readMetadata(con, map.getProperty(key).trim()))
                tables.put(sc, t);
        }
    }

    /** Download table of the service, null when it has none. */
    DlTable table(ServiceCode sc) {
        return tables.get(sc);
    }
}
