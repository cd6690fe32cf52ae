/*
 * Builds a borderless window that holds the localized title in large bold type, centred on screen;
 * show makes it visible, and hide disposes it, releasing its native resources.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.ui.Message;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Small undecorated window with the title, shown while KS loads.
 */
public class Splash {

    private final JWindow window = new JWindow();

    public Splash() {
        JLabel label = new JLabel(Message.get("title"), SwingConstants.CENTER);
        label.setFont(new Font("Dialog", Font.BOLD, 20));
        // Padding around the label, so pack can size the window to label plus padding; pack has to
        // come before centring, which uses that size.
        label.setBorder(BorderFactory.createEmptyBorder(40, 60, 40, 60));
        window.add(label);
        window.pack();
        window.setLocationRelativeTo(null);
    }

    public void show() {
        window.setVisible(true);
    }

    public void hide() {
        window.dispose();
    }
}
