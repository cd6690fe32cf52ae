package cz.px.ks.config;

import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

/**
 * Holds the front end for the parts that have no other way to the window.
 */
public class Global {

    private static volatile FrontEnd frontEnd;

    public static void registerFrontEnd(FrontEnd frontEnd) {
        Global.frontEnd = frontEnd;
    }

    /** Shows the message in the front end, when one is registered. */
    public static void message(Message message) {
        FrontEnd f = frontEnd;
        if (f != null)
            f.message(message);
    }
}
