/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.server;

import java.util.Properties;

/**
 * The HM server configuration, read from the HM server configuration file:
 * <ul>
 * <li>HMServer.Url: host:port of the HTTP server (default 127.0.0.1:8080)</li>
 * <li>HMServer.Group.Storage.File: the group storage file (default groups.properties)</li>
 * <li>HMServer.Started.File: the file created once the HM server runs (default hmserver.started)</li>
 * </ul>
 */
public class ServerConfiguration {

    private final Properties properties;

    public ServerConfiguration(Properties properties) {
        this.properties = properties;
    }

    /** @return host:port of the HM server's HTTP server */
    public String getHmServerUrl() {
        return properties.getProperty("HMServer.Url", "127.0.0.1:8080");
    }

    public String getGroupStorageFilePath() {
        return properties.getProperty("HMServer.Group.Storage.File", "groups.properties");
    }

    public String getStartedFilePath() {
        return properties.getProperty("HMServer.Started.File", "hmserver.started");
    }
}
