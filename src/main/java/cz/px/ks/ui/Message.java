package cz.px.ks.ui;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

/**
 * Text for the user, from the message bundle, with an optional event for the status labels.
 */
public class Message {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    public final String text;
    public final Event associatedEvent;
    private final LocalTime time = LocalTime.now();

    public Message(String text) {
        this(text, null);
    }

    public Message(String text, Event associatedEvent) {
        this.text = text;
        this.associatedEvent = associatedEvent;
    }

    public static String get(String key) {
        return BUNDLE.getString(key);
    }

    /** The bundle text as a String.format pattern filled with args. */
    public static String getWith(String key, Object... args) {
        return String.format(get(key), args);
    }

    public static String format(String key, Object... args) {
        return getWith(key, args);
    }

    public static Message of(String key) {
        return new Message(get(key));
    }

    /** Time and text, for the log area. */
    public String shortFormat() {
        return time.format(TIME) + "  " + text;
    }

    @Override
    public String toString() {
        return text;
    }
}
