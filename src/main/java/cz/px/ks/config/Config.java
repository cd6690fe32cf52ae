/*
 * Reads conf/config.ini, or a given path, as UTF-8 properties and exposes typed getters for server
 * URLs, database settings, flags and timeouts. load must be called first; until then every getter
 * throws IllegalStateException. Required keys throw MissingConfig when absent, while optional keys
 * fall back to a trimmed empty string, false, or a default timeout.
 */
package cz.px.ks.config;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read-only help for application config file.
 */
public class Config {

    private static final Logger LOG = LogManager.getLogger(Config.class);

    private final Path path;
    /**
     * Stays null until a load succeeds; getProps relies on that to detect use before loading.
     */
    private final AtomicReference<Properties> props = new AtomicReference<>();


    public Config() {
        this("conf/config.ini");
    }

    public Config(final String path) {
        this(Paths.get(path));
    }

    public Config(final Path path)
    {
        this.path = path;
    }

    public void load() throws Exception
    {
        try {
            // Check that the normalizer works before anything else uses it.
            LOG.debug(Normalizer.normalize("Normalizer initialized", Normalizer.Form.NFKD));
        }
        catch (Throwable e) {
            LOG.error("Normalizer initialization failed: " + e.getMessage());
            // Rethrow the exception, load() failed on normalizer setup.
            throw e;
        }

        final Properties p = new Properties();
        // Reading through a UTF-8 reader keeps non-ASCII values intact; Properties.load on a raw
        // stream would decode them as ISO-8859-1.
        try (final InputStreamReader r =
                new InputStreamReader(new FileInputStream(path.toFile()), StandardCharsets.UTF_8)) {
            p.load(r);
            // The loaded properties are published only after the whole file has been parsed, so a
            // failed load leaves the earlier state unchanged.
            props.set(p);
        }
    }

    private Properties getProps() {
        final Properties p = props.get();
        if (p == null)
            throw new IllegalStateException("Config file was not loaded");

        return p;
    }

    private String getValue(final Properties p, final String key) throws MissingConfig
    {
        final String v = p.getProperty(key);
        if (v == null)
            throw new MissingConfig(key);

        return v;
    }

    /**
     * Required values are returned untrimmed, unlike getOptionalString.
     */
    private String getString(final String key) throws MissingConfig
    {
        return getValue(getProps(), key);
    }

    private int getInt(final String key) throws MissingConfig
    {
        try {
            // A key that is present but not numeric is reported as IllegalStateException, while an
            // absent key gives MissingConfig.
            return Integer.parseInt(getValue(getProps(), key));
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Bad numeric value for key in config: " + key);
        }
    }

    /* Return trimmed value of property or empty string if not found. */
    public String getOptionalString(final String key)
    {
        final String v = getProps().getProperty(key);
        return v != null ? v.trim() : "";
    }


    // Server URLs.

    public String serverPse() throws MissingConfig
    {
        return getString("pse_url");
    }

    public String serverCdcp() throws MissingConfig
    {
        return getString("cdcp_url");
    }


    // Database parameters.

    public String dbUrl() throws MissingConfig
    {
        return getString("localdb_url");
    }

    public String dbDriver()
    {
        return getOptionalString("localdb_driver");
    }

    public boolean dbNumPlus()
    {
        // Only the exact lowercase "true", after trimming, enables a flag; "TRUE" or "yes" count
        // as false.
        return getOptionalString("localdb_numplus").equals("true");
    }

    public boolean allowNulls()
    {
        return getOptionalString("localdb_allow_null").equals("true");
    }

    public boolean autostart()
    {
        return getOptionalString("gui_autostart").equals("true");
    }

    public String connectionInit()
    {
        return getOptionalString("localdb_init_connection");
    }

    public String dbInit()
    {
        return getOptionalString("localdb_init_db");
    }

    public String connectionCheck()
    {
        return getOptionalString("localdb_connection_check");
    }


    // Timeouts.

    public int httpTimeoutRequestSeconds() {
        // An empty or missing value gives 300 seconds, and text that is not an integer logs a
        // warning and also gives 300. Any integer, zero or negative included, is returned
        // unchanged.
        final String s = getOptionalString("http_timeout_request");
        if (s.isBlank())
            return 300;
        try {
            return Integer.parseInt(s);
        } catch(NumberFormatException e) {
            LOG.warn("Bad value for parameter http_timeout_request in config.ini: " + s);
            // Default timeout if bad value in config.
            return 300;
        }
    }

    public int httpTimeoutFeedSeconds() {
        // Works like the request timeout but defaults to 120 seconds.
        final String s = getOptionalString("http_timeout_feed");
        if (s.isBlank())
            return 120;
        try {
            return Integer.parseInt(s);
        } catch(NumberFormatException e) {
            LOG.warn("Bad value for parameter http_timeout_feed in config.ini: " + s);
            // Default timeout if bad value in config.
            return 120;
        }
    }

    public int drinTimeoutSeconds()
    {
        // Same handling, with a 10-second default.
        final String s = getOptionalString("drin_read_timeout");
        if (s.isBlank())
            return 10;
        try {
            return Integer.parseInt(s);
        } catch(NumberFormatException e) {
            LOG.warn("Bad value for parameter drin_read_timeout in config.ini: " + s);
            // Default timeout if bad value in config.
            return 10;
        }
    }
}
