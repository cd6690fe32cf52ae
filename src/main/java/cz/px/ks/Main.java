/*
 * Starts the desktop application in a fixed order and then runs the control loop on the main
 * thread. A splash screen is shown while the configuration is loaded. Trace settings and numeric
 * formatting are applied next, then saved credentials are read. After that come the remote
 * interface, the local connection provider, Control and the main window. Each of the three init
 * steps that can fail shows an error dialog and exits with status -1. A missing credentials file
 * does not stop startup; it only prompts the user for passwords and suppresses autostart.
 */
package cz.px.ks;

import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.Global;
import cz.px.ks.config.MissingConfig;
import cz.px.ks.config.Trace;
import cz.px.ks.control.Control;
import cz.px.ks.control.ControlCommand;
import cz.px.ks.definiton.NumericType;
import cz.px.ks.local.ConnectionProvider;
import cz.px.ks.remote.Remote;
import cz.px.ks.ui.ConfigInfo;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;
import cz.px.ks.ui.gui.MainWindow;
import cz.px.ks.ui.gui.MessageBox;
import cz.px.ks.ui.gui.Splash;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KS application entry point.
 */
public class Main {

    private static final Logger LOG = LogManager.getLogger(Main.class);

    
    /**
     * Initializes configuration, credentials and user interface and runs the control loop.
     * 
     * @param args command line arguments (ignored)
     */
    public static void main(final String[] args)
    {
        // The name identifies this thread in log output; it later runs the control loop.
        Thread.currentThread().setName("Main-Control");
        // Log exceptions not handled elsewhere.
        Thread.currentThread().setUncaughtExceptionHandler(new UncaughtExceptionLogger());

        LOG.info("Starting: " + Message.get("title"));

        // Show splash screen first, we take some time to load.
        Splash splash = new Splash();
        splash.show();

        // Load and set application configuration.
        Config config = new Config();
        try {
            // Any failure here ends the program, because every later step reads this
            // configuration.
            config.load();
        }
        catch (Exception e)
        {
            LOG.error("Cannot read configuration file: " + e.getMessage());
            MessageBox mbox = new MessageBox(
                    MessageBox.Type.ERROR,
                    Message.get("mbox_caption_initerror"),
                    Message.getWith("mbox_msg_error_cfgfile", e.getLocalizedMessage()));
            mbox.show(null);
            System.exit(-1);
        }

        // Trace and NumericType are configured first.
        Trace.setConfig(config);
        // These are set before Remote or Control is built, so everything created later sees the
        // configured trace and numeric settings.
        NumericType.setNumPlus(config.dbNumPlus());

        // Read saved passwords.
        Credentials credentials = new Credentials();
        // A false result still leaves empty credentials in place, so later calls get empty
        // usernames and passwords instead of an exception.
        boolean credentialsLoaded = credentials.load();

        // Create interface for remote server calls.
        Remote remote = null;
        try {
            remote = new Remote(config, credentials);
        }
        catch (Exception e) {
            LOG.error("Cannot create remote interface: " + e.getMessage());
            MessageBox mbox = new MessageBox(
                    MessageBox.Type.ERROR,
                    Message.get("mbox_caption_initerror"),
                    Message.getWith("mbox_msg_error_remote", e.getLocalizedMessage()));
            mbox.show(null);
            System.exit(-1);
        }

        FrontEnd frontEnd = null;
        Control control = null;
        try {
            // The config info is built before the window exists and is passed to it once it has
            // been created.
            ConfigInfo info = remote.createConfigInfo();

            ConnectionProvider connectionProvider = new ConnectionProvider(config, credentials);

            control = new Control(remote, connectionProvider, config, false);
            frontEnd = new MainWindow(control, credentials, config);
            // The front end is registered globally before it is shown, so code that reaches it
            // through Global can find it from then on.
            Global.registerFrontEnd(frontEnd);

            frontEnd.info(info);
            frontEnd.show();
        }
        catch (MissingConfig e) {
            LOG.error("Mandatory config parameter is missing: " + e.getMessage());
            MessageBox mbox = new MessageBox(
                    MessageBox.Type.ERROR,
                    Message.get("mbox_caption_initerror"),
                    Message.getWith("mbox_msg_error_config", e.getMessage()));
            mbox.show(null);
            System.exit(-1);
        }

        // The splash stays up until the main window has been shown.
        splash.hide();

        // First run or unreadable password file.
        if (!credentialsLoaded)
            frontEnd.message(Message.of("warn_pwd_needed"));
        else if (config.autostart())
            control.putCommand(ControlCommand.START_KS);

        // Every failure path above exits, so control and frontEnd are non-null here; this call
        // keeps the main thread busy.
        control.controlLoop(frontEnd);
    }
}
