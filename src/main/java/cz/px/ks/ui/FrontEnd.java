package cz.px.ks.ui;

/** The user interface as the rest of KS sees it. */
public interface FrontEnd {

    void info(ConfigInfo info);

    void message(Message message);

    void status();

    void show();
}
