/*
 * Keeps the usernames and passwords for the local database and the remote services in
 * conf/credentials as a properties file encrypted with AES. load decrypts it with the current key
 * and falls back to a legacy key and cipher setup if that fails. update writes all six entries
 * with the current key and swaps the in-memory copy. The AuthHandler objects read the in-memory
 * properties on each call, so they reflect the latest successful load or update.
 */
package cz.px.ks.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Credentials {

    private static final Logger LOG = LogManager.getLogger(Credentials.class);

    private final Path path = Path.of("conf/credentials");
    /**
     * Null until load or update has run; getProps throws in that state.
     */
    private final AtomicReference<Properties> props = new AtomicReference<>();

    // Encryption key of the credentials file.
    private final SecretKey key;

    // Legacy key, used when the file cannot be read with the current key.
    private final SecretKey oldKey;

    public Credentials()
    {
        try
        {
            // AES support is required on every Java platform, so a missing algorithm is treated as
            // impossible.
            final KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(new SecureRandom(new byte[] {0x00, 0x00, 0x00}));
            // The legacy key comes from a KeyGenerator that is seeded with a fixed byte array.
            oldKey = kg.generateKey();
        }
        catch(final NoSuchAlgorithmException e)
        {
            throw new AssertionError(e);
        }

        key = new SecretKeySpec(new byte[] {
                0x00, 0x00, 0x00, 0, 0x00, 0x00, 0x00, 0, 0x00, 0x00, 0x00, 0, 0x00, 0x00, 0x00, 0
            }, "AES");
    }

    public boolean load() 
    {
        final Cipher c;
        try {
            c = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            c.init(Cipher.DECRYPT_MODE, key);
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
    
        final Properties p = new Properties();
        try (final InputStream r =
                new CipherInputStream(new FileInputStream(path.toFile()), c)) {
            // Any IOException, whether the file is missing or cannot be read through the cipher,
            // leads to the legacy attempt.
            p.load(r);
            props.set(p);
            return true;
        } catch (final IOException e) {
            // Try legacy algorithm.
            if (oldLoad())
                return true;
            LOG.warn("Credentials not loaded: " + e.getMessage());
            // Store empty Properties anyway, so the getters return defaults.
            props.set(p);
            return false;
        }
    }

    private boolean oldLoad()
    {
        final Cipher c;
        try {
            // Uses the provider's default mode and padding for plain "AES" together with the
            // legacy key. Errors give false instead of failing.
            c = Cipher.getInstance("AES");
            // Use the older encryption key.
            c.init(Cipher.DECRYPT_MODE, oldKey);
        } catch (final Exception e) {
            return false;
        }
    
        final Properties p = new Properties();
        try (final InputStream r =
                new CipherInputStream(new FileInputStream(path.toFile()), c)) {
            p.load(r);
            props.set(p);
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    private Properties getProps() {
        final Properties p = props.get();
        if (p == null)
            throw new IllegalStateException("Credentials file was not loaded");

        return p;
    }

    public AuthHandler pse()
    {
        // The pse handler reads the cdcp_username and cdcp_password entries.
        return cdcp();
    }

    public AuthHandler cdcp()
    {
        // Each call reads the current properties, so credentials saved by update are seen without
        // creating a new handler.
        return new AuthHandler() {
            @Override
            public String username() {
                return getProps().getProperty("cdcp_username", "");
            }

            @Override
            public String password() {
                return getProps().getProperty("cdcp_password", "");
            }
        };
    }

    public AuthHandler local()
    {
        return new AuthHandler() {
            @Override
            public String username() {
                return getProps().getProperty("local_username", "");
            }

            @Override
            public String password() {
                return getProps().getProperty("local_password", "");
            }
        };
    }

    /**
     * Saves credentials to the file and updates in-memory properties.
     */
    public boolean update(
            final String usernameLocalDb, final String passwordLocalDb,
            final String usernamePse, final String passwordPse,
            final String usernameCdcp, final String passwordCdcp)
    {
        // All six entries are rebuilt from the arguments, so earlier values and any other keys in
        // the file are replaced.
        final Properties p = new Properties();
        p.setProperty("local_username", usernameLocalDb);
        p.setProperty("local_password", passwordLocalDb);
        p.setProperty("pse_username", usernamePse);
        p.setProperty("pse_password", passwordPse);
        p.setProperty("cdcp_username", usernameCdcp);
        p.setProperty("cdcp_password", passwordCdcp);

        final Cipher c;
        try {
            c = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            c.init(Cipher.ENCRYPT_MODE, key);
        } catch (final Exception e) {
            throw new AssertionError(e);
        }

        // Opening the stream truncates the file. Closing the CipherOutputStream writes the final
        // padded block.
        try(final CipherOutputStream output =
                new CipherOutputStream(
                        new FileOutputStream(path.toFile()), c)) {
            p.store(output, "KS password file");
            output.flush();
            // The in-memory copy changes only after a successful write, so a failed save keeps the
            // earlier credentials in use.
            props.set(p);
            LOG.info("Credentials saved");

            return true;
        }
        catch(final IOException e)
        {
            LOG.error("Credentials not saved: " + e.getMessage());
            return false;
        }
    }
}
