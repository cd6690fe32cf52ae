/*
 * The application's main window and its FrontEnd implementation. It shows endpoints and the
 * working directory at the top, a scrolling message log in the middle, and status labels for the
 * KS and four feeds at the bottom. Menu actions either queue commands on Control or open the
 * credentials dialog, the password change dialog or a connection test. Each message is appended to
 * a capped log, and an event attached to it is applied afterwards on the Swing event thread to the
 * status labels and menu states. A first close asks Control to terminate, and a second one ends
 * the process.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.control.Control;
import cz.px.ks.control.ControlCommand;
import cz.px.ks.ui.ConfigInfo;
import cz.px.ks.ui.Event;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainWindow implements FrontEnd {

    private static final Logger LOG = LogManager.getLogger(MainWindow.class);
    private final Config config;
    private final Control control;
    private final Credentials credentials;
    /**
     * Built once and reused on every Settings use. It gets this window as its FrontEnd, so a save
     * can refresh the info labels and post messages here.
     */
    private final CredentialsDialog credentialsDialog;
    private final JFrame frame;
    private Font statusFont;
    private JLabel ksLabel;
    private JLabel cdcpFeedPublic;
    private JLabel cdcpFeedPrivate;
    private JLabel pseFeedPublic;
    private JLabel pseFeedPrivate;
    private JLabel wrkDirLabel;
    private JLabel dbLabel;
    private JLabel serverPseLabel;
    private JLabel serverCdcpLabel;
    private JTextArea logTextArea;
    private final JMenuItem menuStart = new JMenuItem(Message.get("menu_start"));
    private final JMenuItem menuStop = new JMenuItem(Message.get("menu_stop"));
    private final JMenuItem menuExit = new JMenuItem(Message.get("menu_exit"));
    private final JMenuItem menuSetPassword = new JMenuItem(Message.get("menu_pwdsetup"));
    private final JMenuItem menuChangePassword = new JMenuItem(Message.get("menu_pwdchg"));
    private final JMenuItem menuTestCdcp = new JMenuItem(Message.get("creds_btn_test_cdcp"));
    private final JMenuItem menuTestPse = new JMenuItem(Message.get("creds_btn_test_pse"));
    private final JMenuItem menuTestLocalDb = new JMenuItem(Message.get("creds_btn_test_local"));
    private final JMenu menuSettings = new JMenu(Message.get("menu_settings"));
    /**
     * Backing list for the log area. The 200 is only an initial capacity; the real limit of 100
     * lines is applied in addMessage under this list's own lock.
     */
    private final ArrayList<String> messages = new ArrayList<>(200);

    public MainWindow(Control control, Credentials credentials, Config config) {
        this.config = config;
        this.control = control;
        frame = new JFrame(Message.get("title"));
        // The close button must not end the program directly: the window listener added in
        // initializeComponents routes it to exit, which first asks Control to terminate.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setLocation(100, 100);
        frame.setSize(800, 600);
        // This runs after frame is assigned because it installs the menu bar, window listener and
        // icon on it. The credentials dialog is created afterwards with the frame as its parent.
        initializeComponents(frame.getContentPane());
        this.credentials = credentials;
        credentialsDialog = new CredentialsDialog(frame, credentials, this, control);
    }

    @Override
    public void info(ConfigInfo info) {
        serverPseLabel.setText(info.pseEndpoint);
        serverCdcpLabel.setText(info.cdcpEndpoint);
        dbLabel.setText(info.dbServerUrl);
        wrkDirLabel.setText(info.workingDirectory);

        LOG.info("CDCP server: " + info.cdcpEndpoint);
        LOG.info("PSE server: " + info.pseEndpoint);
        LOG.info("Local DB: " + info.dbServerUrl);
        LOG.info("Working directory: " + info.workingDirectory);
    }

    /**
     * Both the log update and the event handling are queued with invokeLater, in that order, so
     * label and menu changes run on the event thread after the text is set.
     */
    @Override
    public void message(Message message) {
        addMessage(message.shortFormat());
        if (message.associatedEvent != null) {
            SwingUtilities.invokeLater(() -> event(message.associatedEvent));
        }
    }

    @Override
    public void status() {
    }

    @Override
    public void show() {
        frame.setVisible(true);
    }

    /**
     * Keeps at most 100 lines: adding the 101st drops index 0, leaving 100. The joined text is
     * built inside the lock and then handed to the text area on the event thread as a finished
     * string.
     */
    private void addMessage(String message) {
        final int MAX_MESSAGES_IN_WINDOW = 100;
        String text;
        synchronized (messages) {
            messages.add(message);
            if (messages.size() > MAX_MESSAGES_IN_WINDOW) {
                messages.remove(0);
            }
            text = String.join("\n", messages);
        }
        SwingUtilities.invokeLater(() -> logTextArea.setText(text));

    }

    private void initializeComponents(Container root) {

        //hlavni stavovy panel
        root.setLayout(new BorderLayout());
        // Must be set before the createStatusLabel calls below, which read it.
        statusFont = new Font("Dialog", Font.PLAIN, 16);

        FlowLayout statusPanelLayout = new FlowLayout();
        JPanel statusPanel = new JPanel(statusPanelLayout);
        statusPanelLayout.setHgap(10);
        statusPanelLayout.setAlignment(FlowLayout.LEFT);
        // Status labels start disabled and are enabled by event only while their source reports
        // STARTED.
        statusPanel.add(ksLabel = createStatusLabel("KS"));
        statusPanel.add(cdcpFeedPublic = createStatusLabel("10(CDCP)"));
        statusPanel.add(cdcpFeedPrivate = createStatusLabel("20(CDCP)"));
        statusPanel.add(pseFeedPublic = createStatusLabel("10(PSE)"));
        statusPanel.add(pseFeedPrivate = createStatusLabel("20(PSE)"));

        statusPanel.setBorder(new LineBorder(Color.BLACK));
        root.add(statusPanel, BorderLayout.PAGE_END);

        //horni informativni panel
        JPanel infoPanel = new JPanel(new SpringLayout());
        infoPanel.add(new JLabel(Message.get("info_wrkdir"), JLabel.TRAILING));
        infoPanel.add(wrkDirLabel = new JLabel(""));

        infoPanel.add(new JLabel(Message.get("info_cdcp"), JLabel.TRAILING));
        infoPanel.add(serverCdcpLabel = new JLabel(""));

        infoPanel.add(new JLabel(Message.get("info_pse"), JLabel.TRAILING));
        infoPanel.add(serverPseLabel = new JLabel(""));

        infoPanel.add(new JLabel(Message.get("info_localdb"), JLabel.TRAILING));
        infoPanel.add(dbLabel = new JLabel(""));
        // Four label and value pairs, hence 4 rows by 2 columns.
        GridUtils.makeCompactGrid(infoPanel, 4, 2, 10, 10, 10, 5);
        root.add(infoPanel, BorderLayout.PAGE_START);

        JScrollPane centralPanel = new JScrollPane();
        centralPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        centralPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        logTextArea = new JTextArea();
        logTextArea.setColumns(200);
        logTextArea.setRows(100);
        logTextArea.setTabSize(4);
        // Not focusable, so keyboard input cannot reach the log.
        logTextArea.setFocusable(false);

        centralPanel.setViewportView(logTextArea);
        root.add(centralPanel, BorderLayout.CENTER);

        //menu
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu(Message.get("menu_system"));

        menuBar.add(menu);

        menuStart.addActionListener((ActionEvent e) -> start());
        menu.add(menuStart);
        menuStop.addActionListener((ActionEvent e) -> stop());
        // Stop is enabled later by a KS STARTING or STARTED event.
        menuStop.setEnabled(false);
        menu.add(menuStop);
        menu.add(new JSeparator());
        menuExit.addActionListener((ActionEvent e) -> exit());
        menu.add(menuExit);
        // The menu variable is reused for Settings. That menu is kept in a field because event
        // disables it while the KS starts and re-enables it on STOPPED.
        menu = menuSettings;
        menuBar.add(menu);
        menuSetPassword.addActionListener((ActionEvent e) -> pwdSetup());
        menu.add(menuSetPassword);
        menuChangePassword.addActionListener((ActionEvent e) -> pwdChange());
        menu.add(menuChangePassword);
        menu.add(new JSeparator());

        menuTestCdcp.addActionListener((ActionEvent e) -> new ConnectionTest(frame, control).testCdcp());
        menu.add(menuTestCdcp);
        menuTestLocalDb.addActionListener((ActionEvent e) -> new ConnectionTest(frame, control).testLocalDb());
        menu.add(menuTestPse);
        menu.add(menuTestLocalDb);
        menuTestPse.addActionListener((ActionEvent e) -> new ConnectionTest(frame, control).testPse());

        frame.setJMenuBar(menuBar);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                exit();
            }
        });

        //nastaveni ikony
        Image ico = Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/pxe_inv_48.png"));
        frame.setIconImage(ico);
    }

    private JLabel createStatusLabel(String text) {
        JLabel l = new JLabel(text);
        l.setEnabled(false);
        l.setFont(statusFont);
        return l;
    }

    /**
     * Picks the status label for the source: KS and the four feed sources each have one. Any other
     * source leaves l as a new label that is not in the window, so the setEnabled call below has
     * no visible effect.
     */
    private void event(Event e) {
        JLabel l = new JLabel();
        if (e.source == EventSource.KS) {
            l = ksLabel;
        } else {
            switch (e.source) {
                case PSE_PUBLIC:
                    l = pseFeedPublic;
                    break;
                case PSE_PRIVATE:
                    l = pseFeedPrivate;
                    break;
                case CDCP_PUBLIC:
                    l = cdcpFeedPublic;
                    break;
                case CDCP_PRIVATE:
                    l = cdcpFeedPrivate;
                    break;
            }
        }
        // Only STARTED lights the label; STARTING, STOPPED and every other action grey it out.
        l.setEnabled(e.action == EventAction.STARTED);
        if (e.source == EventSource.KS) {
            // STARTING disables Start and Settings and falls through to enable Stop. STARTED only
            // enables Stop, and STOPPED restores Start and Settings and disables Stop.
            switch (e.action) {
                case STARTING:
                    menuStart.setEnabled(false);
                    menuSettings.setEnabled(false);
                case STARTED:
                    menuStop.setEnabled(true);
                    break;
                case STOPPED:
                    menuStart.setEnabled(true);
                    menuStop.setEnabled(false);
                    menuSettings.setEnabled(true);
            }

        }

    }

    /**
     * Start is disabled at once so a second click cannot queue another START_KS. It is re-enabled
     * only by a KS STOPPED event.
     */
    private void start() {
        menuStart.setEnabled(false);
        control.putCommand(ControlCommand.START_KS);
    }

    private void stop() {
        control.putCommand(ControlCommand.STOP_KS);
    }

    private void pwdSetup() {
        credentialsDialog.show();
    }

    /**
     * Unlike the credentials dialog, a new instance is built on each use, so its fields and Save
     * button start fresh.
     */
    private void pwdChange() {
        PasswordChangeDialog dlg = new PasswordChangeDialog(frame, credentials, config);
        dlg.show();
    }

    /**
     * Set by the first exit call and never reset, so the next exit call ends the JVM.
     */
    private boolean forced = false;

    /**
     * The first call queues TERMINATE and relabels Exit as a forced exit. A second call, from the
     * menu or the close button, runs System.exit(0) without waiting for Control.
     */
    private void exit() {
        if (forced) {
            LOG.info("Forced exit");
            System.exit(0);
        }
        control.putCommand(ControlCommand.TERMINATE);
        menuExit.setText(Message.get("menu_forced_exit"));
        forced = true;
    }
}
