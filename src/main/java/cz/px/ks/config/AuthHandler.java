package cz.px.ks.config;

/** User name and password for one login. */
public interface AuthHandler {

    String username();

    String password();
}
