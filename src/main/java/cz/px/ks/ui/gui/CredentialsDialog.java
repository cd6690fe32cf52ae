/*
 * A modal dialog for editing the stored local DB and CDCP usernames and passwords, with buttons
 * that run connection tests. The constructor builds all components once, and show reloads the
 * fields from the Credentials object before each display, so text left behind by a Cancel is
 * replaced on the next opening. Save hands the field contents to Credentials.update and closes the
 * dialog. It then either posts a failure message to the FrontEnd or pushes refreshed server info
 * to it. Each test button creates a fresh ConnectionTest over the parent frame and the Control.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.config.Credentials;
import cz.px.ks.config.MissingConfig;
import cz.px.ks.control.Control;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CredentialsDialog {

    private static final Logger LOG = LogManager.getLogger(CredentialsDialog.class);
    private final FrontEnd frontEnd;
    private final Control control;
    private JDialog root;
    private JFrame parent;
    /**
     * Shared with the caller: show reads from it and save writes to it through update, so the
     * dialog holds the values only in its text fields.
     */
    private Credentials credentials;
    private JTextField usernamePse;
    private JTextField usernameCdcp;
    private JTextField usernameLocalDb;
    private JPasswordField passwordPse;
    private JPasswordField passwordCdcp;
    private JPasswordField passwordLocalDb;
    private JButton btnSave;
    private JButton btnStorno;
    private JButton btnTestPse;
    private JButton btnTestCdcp;
    private JButton btnTestLocalDb;

    CredentialsDialog(JFrame parent, Credentials credentials, FrontEnd frontEnd, Control control) {
        this.frontEnd = frontEnd;
        this.parent = parent;
        this.credentials = credentials;
        this.control = control;
        initializeComponents();
    }

    private void initializeComponents() {

        // The dialog is modal, so setVisible(true) in show blocks the caller until Cancel, Save or
        // the close button disposes it.
        root = new JDialog(parent, Message.get("creds_title"), true);
        root.setLayout(new BorderLayout());

        //spodni panel s tlacitky
        FlowLayout statusPanelLayout = new FlowLayout();
        JPanel statusPanel = new JPanel(statusPanelLayout);
        statusPanelLayout.setHgap(20);
        statusPanelLayout.setAlignment(FlowLayout.RIGHT);
        statusPanel.add(btnStorno = new JButton(Message.get("creds_btn_storno")));
        statusPanel.add(btnSave = new JButton(Message.get("creds_btn_save")));
        root.add(statusPanel, BorderLayout.PAGE_END);

        //prava cast s tlacitky pro test
        JPanel rightPanel = new JPanel(new SpringLayout());
        rightPanel.add(btnTestLocalDb = new JButton(Message.get("creds_btn_test_local")));
        rightPanel.add(btnTestPse = new JButton(Message.get("creds_btn_test_pse")));
        rightPanel.add(btnTestCdcp = new JButton(Message.get("creds_btn_test_cdcp")));
        // Three test buttons stacked as a 3 by 1 grid, matching the count added just above.
        GridUtils.makeCompactGrid(rightPanel, 3, 1, 10, 10, 10, 10);
        root.add(rightPanel, BorderLayout.EAST);

        //leva cast s hesly
        JPanel leftPanel = new JPanel(new SpringLayout());
        // The empty label fills the top-left cell so the user and password titles sit above their
        // columns, keeping the 3 by 3 grid aligned: one header row, then one row per account.
        leftPanel.add(new JLabel());
        leftPanel.add(new JLabel(Message.get("creds_lbl_user")));
        leftPanel.add(new JLabel(Message.get("creds_lbl_pass")));

        leftPanel.add(new JLabel(Message.get("info_cdcp")));
        leftPanel.add(usernameCdcp = createTextField());
        leftPanel.add(passwordCdcp = createPasswordField());
        leftPanel.add(new JLabel(Message.get("info_localdb")));
        leftPanel.add(usernameLocalDb = createTextField());
        leftPanel.add(passwordLocalDb = createPasswordField());
        GridUtils.makeCompactGrid(leftPanel, 3, 3, 10, 10, 5, 5);
        root.add(leftPanel, BorderLayout.WEST);

        root.pack();
        root.setResizable(false);
        // Closing disposes the dialog just as Cancel does, and the same instance can be shown
        // again because show calls setVisible on it anew.
        root.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        btnStorno.addActionListener((ActionEvent e) -> {
            root.dispose();
        });

        btnSave.addActionListener((ActionEvent e) -> {
            save();
        });

        btnTestPse.addActionListener((ActionEvent e) -> {
            ConnectionTest test = new ConnectionTest(parent, control);
            test.testPse();
        });
        btnTestCdcp.addActionListener((ActionEvent e) -> {
            ConnectionTest test = new ConnectionTest(parent, control);
            test.testCdcp();
        });
        btnTestLocalDb.addActionListener((ActionEvent e) -> {
            ConnectionTest test = new ConnectionTest(parent, control);
            test.testLocalDb();
        });
    }

    void show() {
        usernameLocalDb.setText(credentials.local().username());
        passwordLocalDb.setText(credentials.local().password());

        usernameCdcp.setText(credentials.cdcp().username());
        passwordCdcp.setText(credentials.cdcp().password());
        root.setLocationRelativeTo(parent);
        root.setVisible(true);
    }

    private JTextField createTextField() {
        JTextField t = new JTextField();
        t.setColumns(15);
        return t;
    }

    private JPasswordField createPasswordField() {
        JPasswordField t = new JPasswordField();
        t.setColumns(15);
        return t;
    }

    /**
     * Passwords come from getPassword as char arrays and are turned into Strings for update. The
     * dialog is disposed before the outcome is reported, whichever way update went. On success the
     * front end gets a new ConfigInfo from the remote servers. A MissingConfig there is only
     * logged, so the saved credentials stand while the info labels keep their old text.
     */
    private void save() {
        boolean ok = credentials.update(usernameLocalDb.getText(), new String(passwordLocalDb.getPassword()),
                usernameCdcp.getText(), new String(passwordCdcp.getPassword()),
                usernameCdcp.getText(), new String(passwordCdcp.getPassword()));
        root.dispose();
        if (!ok) {
            frontEnd.message(Message.of("error_credentials_save"));
        } else {
            try {
                frontEnd.info(control.getRemoteServers().createConfigInfo());
            } catch (MissingConfig e) {
                LOG.error("Cannot update config info in front end, missing config parameter: " + e.getMessage());
            }
        }
    }

}
