/*
 * A modal dialog for changing a profile's password, built on PasswordChange, which performs the
 * change itself. The profile field is prefilled with the CDCP username. Save validates the inputs
 * locally and only then calls changePassword. Progress comes back through the overridden message
 * method: it updates the red status line on the Swing event thread and, on a final state, either
 * closes the dialog or re-enables Save.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.ui.Message;
import cz.px.ks.ui.PasswordChange;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class PasswordChangeDialog extends PasswordChange {

    private JDialog root;
    private JFrame parent;
    private JTextField profile;
    private JPasswordField passwordOld;
    private JPasswordField passwordNew1;
    private JPasswordField passwordNew2;
    private JButton btnSave;
    private JButton btnStorno;
    private JTextArea status;
    /**
     * Holds the text passed to the previous message call, null included. It is read and written
     * only inside the event-thread tasks that message queues.
     */
    private String lastMessage;

    protected PasswordChangeDialog(JFrame parent, Credentials credentials, Config config) {
        super(credentials, config);
        this.parent = parent;
        initializeComponents();
        // Needs profile, which initializeComponents creates.
        profile.setText(credentials.cdcp().username());
    }

    private void initializeComponents() {

        root = new JDialog(parent, Message.get("pwdchg_title"), true);
        root.setLayout(new BorderLayout());

        //spodni panel s tlacitky
        FlowLayout statusPanelLayout = new FlowLayout();
        JPanel statusPanel = new JPanel(statusPanelLayout);
        statusPanelLayout.setHgap(20);
        statusPanelLayout.setAlignment(FlowLayout.RIGHT);
        statusPanel.add(btnStorno = new JButton(Message.get("pwdchg_btn_storno")));
        statusPanel.add(btnSave = new JButton(Message.get("pwdchg_btn_save")));
        root.add(statusPanel, BorderLayout.PAGE_END);

        JPanel leftPanel = new JPanel(new SpringLayout());

        leftPanel.add(new JLabel(Message.get("pwdchg_profile")));
        leftPanel.add(profile = createTextField());

        leftPanel.add(new JLabel(Message.get("pwdchg_oldpwd")));
        leftPanel.add(passwordOld = createPasswordField());

        leftPanel.add(new JLabel(Message.get("pwdchg_newpwd1")));
        leftPanel.add(passwordNew1 = createPasswordField());
        leftPanel.add(new JLabel(Message.get("pwdchg_newpwd2")));
        leftPanel.add(passwordNew2 = createPasswordField());

        GridUtils.makeCompactGrid(leftPanel, 4, 2, 10, 10, 5, 5);
        root.add(leftPanel, BorderLayout.WEST);

        //hlavni stavovy panel
        JPanel topPanel = new JPanel(new FlowLayout());
        // A one-row area used as a red status line: validation errors and progress messages each
        // replace its whole text.
        topPanel.add(status = new JTextArea(1, 40));

        Font statusFont = new Font("Dialog", Font.PLAIN, 18);
        status.setFont(statusFont);
        status.setForeground(Color.RED);
        status.setFocusable(false);
        root.add(topPanel, BorderLayout.NORTH);

        root.pack();
        root.setResizable(false);
        root.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        btnStorno.addActionListener((ActionEvent e) -> {
            root.dispose();
        });

        btnSave.addActionListener((ActionEvent e) -> {
            save();
        });
    }

    private JPasswordField createPasswordField() {
        JPasswordField t = new JPasswordField();
        t.setColumns(25);
        return t;
    }

    private JTextField createTextField() {
        JTextField t = new JTextField();
        t.setColumns(25);
        return t;
    }

    /**
     * Every value is trimmed, so a password of spaces counts as empty and surrounding spaces never
     * reach changePassword. The checks stop at the first failure, in this order: profile, old
     * password, new password, matching repeat, length. For example, "abcd" typed twice passes the
     * match check but fails on length 4 < 5, while "abcde" is accepted.
     */
    private void save() {
        String profile = this.profile.getText().trim();
        String oldPwd = new String(passwordOld.getPassword()).trim();
        String newPwd1 = new String(passwordNew1.getPassword()).trim();
        String newPwd2 = new String(passwordNew2.getPassword()).trim();
        if (profile.isEmpty()) {
            status.setText(Message.get("pwdchg_err_noprofile"));
            return;
        }
        if (oldPwd.isEmpty()) {
            status.setText(Message.get("pwdchg_err_nooldpwd"));
            return;
        }
        if (newPwd1.isEmpty()) {
            status.setText(Message.get("pwdchg_err_nonewpwd"));
            return;
        }
        if (!newPwd1.equals(newPwd2)) {
            status.setText(Message.get("pwdchg_err_badpwd2"));
            return;
        }
        if (newPwd1.length() < 5) {
            status.setText(Message.get("pwdchg_err_shortpwd"));
            return;
        }

        // Save is disabled only on a true result; message enables it again on a final state unless
        // the dialog closes.
        if (changePassword(profile, oldPwd, newPwd1)) {
            status.setText(Message.get("pwdchg_msg_send"));
            btnSave.setEnabled(false);
        }
    }

    void show() {
        // Focus is requested before the modal setVisible call, which blocks until the dialog is
        // disposed.
        passwordOld.requestFocus();
        root.setLocationRelativeTo(parent);
        root.setVisible(true);
    }

    @Override
    protected void message(String message, boolean finalState) {
        SwingUtilities.invokeLater(() -> {
            if (message != null) {
                status.setText(message);
            }
            if (finalState) {
                if (lastMessage != null && lastMessage.equals(Message.get("pwdchg_msg_success"))) {
                    root.dispose();
                } else {
                    btnSave.setEnabled(true);
                }
            }
            lastMessage = message;
        });
    }
}
