/*
 * Wraps a blocking JOptionPane message dialog: the constructor fixes the icon kind, caption and
 * text, and show displays them over the given parent, returning only when the user closes the
 * dialog.
 */
package cz.px.ks.ui.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal message box.
 */
public class MessageBox {

    /** Kind of the message, which chooses the icon. */
    public enum Type {
        ERROR(JOptionPane.ERROR_MESSAGE),
        INFO(JOptionPane.INFORMATION_MESSAGE);

        /**
         * JOptionPane message-type constant that show passes as the dialog's icon kind.
         */
        private final int optionPaneType;

        Type(int optionPaneType) {
            this.optionPaneType = optionPaneType;
        }
    }

    private final Type type;
    private final String caption;
    private final String text;

    public MessageBox(Type type, String caption, String text) {
        this.type = type;
        this.caption = caption;
        this.text = text;
    }

    public void show(Component parent) {
        JOptionPane.showMessageDialog(parent, text, caption, type.optionPaneType);
    }
}
