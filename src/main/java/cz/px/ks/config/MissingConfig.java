package cz.px.ks.config;

/** A mandatory configuration key is missing; the message is the key. */
public class MissingConfig extends Exception {

    public MissingConfig(String key) {
        super(key);
    }
}
