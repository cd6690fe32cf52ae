package cz.px.ks.remote.auth;

import cz.px.ks.config.AuthHandler;
import cz.px.ks.remote.ApiEndpoint;

public class UsernamePasswordAuthenticator extends SessionBasedAuthenticator {
    private final AuthHandler authHandler;

    public UsernamePasswordAuthenticator(ApiEndpoint apiEndpoint, AuthHandler authHandler) {
        super(apiEndpoint);
        this.authHandler = authHandler;
    }

    @Override
    String makeLoginRequestForPostgres() {
        // Credentials are escaped. The namespace and element names are inserted as they are.
        return "<login xmlns='" + apiEndpoint.namespace + "'>" +
                "<username>" + escapeXml(authHandler.username()) + "</username>" +
                "<password>" + escapeXml(authHandler.password()) + "</password>" +
                "</login>";
    }

    // Escape XML special characters so credentials cannot break the request markup
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the entities added by later replacements would be
        // escaped again, e.g. "<" would become "&amp;lt;" instead of "&lt;".
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&apos;")
                .replace("\"", "&quot;");
    }
}
