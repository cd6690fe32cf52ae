/*
 * Immutable holder for the four configuration values the front end shows: the database URL, both
 * server endpoints and the working directory, each passed in as a ready string.
 */
package cz.px.ks.ui;

/** Lines of the main window that describe the configuration. */
public class ConfigInfo {

    public final String dbServerUrl;
    public final String pseEndpoint;
    public final String cdcpEndpoint;
    public final String workingDirectory;

    public ConfigInfo(String dbServerUrl, String pseEndpoint, String cdcpEndpoint, String workingDirectory) {
        this.dbServerUrl = dbServerUrl;
        this.pseEndpoint = pseEndpoint;
        this.cdcpEndpoint = cdcpEndpoint;
        this.workingDirectory = workingDirectory;
    }
}
