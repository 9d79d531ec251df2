package com.draradex.core.helpers;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.List;

/**
 * Program-wide settings, read once from application.conf (Typesafe Config) when the class loads,
 * so they are in place before any static or field initializer of another class reads them.
 * A missing key falls back to the default written beside it.
 */
public final class AppConfig {

    /**
     * Declared first: static fields initialize in textual order, and every getter below reads this
     * field.
     */
    private static final Config config = ConfigFactory.load();

    /** Production mode (key workflow.prod): less debug output, longer clean-up periods. */
    public static final boolean isProd = getBoolean("workflow.prod", false);

    /** Set by the host when the server stops; publishers and trigger loops stop pushing then. */
    public static volatile boolean shuttingDown = false;

    /** The program's home folder (key workflow.homeDir): holds the shipped conf/ and samples/ folders. */
    public static final String homeDir = absolute(getString("workflow.homeDir", "."));

    /** The data folder (key workflow.dataDir): everything the program writes at run time goes under it. */
    public static final String dataDir = absolute(getString("workflow.dataDir", "./data"));

    /** Folder of the shipped configuration files (key workflow.confDir). */
    public static final String confDir = absolute(getString("workflow.confDir", homeDir + File.separator + "conf"));

    /** Folder of the shipped samples, with its sql/ sub-folder (key workflow.sampleDir). */
    public static final String sampleDir = absolute(getString("workflow.sampleDir", homeDir + File.separator + "samples"));

    /** Public URL of this server (key workflow.baseURL). */
    public static final String baseURL = getString("workflow.baseURL", "http://127.0.0.1:9000");

    /** URL this server is reached at from the machine itself (key workflow.internalURL). */
    public static final String internalURL = getString("workflow.internalURL", baseURL);

    /** Default date pattern, valid both for SimpleDateFormat and DateTimeFormatter (key workflow.htmldisplaydate). */
    public static final String htmldisplaydate = getString("workflow.htmldisplaydate", "dd/MM/yyyy");

    /** The application database connection (keys db.default.url/username/password). */
    public static final String db_url = getString("db.default.url", "");
    public static final String db_username = getString("db.default.username", "");
    public static final String db_password = getString("db.default.password", "");

    /** The folders the file browser may show (key fileBrowser.paths); empty: no limit. */
    public static final List<String> fileBrowserPaths = getStringList("fileBrowser.paths");

    /**
     * Holds only static settings; no instance is made.
     */
    private AppConfig() {
    }

    /**
     * hasPath is false both for a missing key and for a key set to null, so either gives the
     * default.
     */
    private static String getString(String key, String defaultValue) {
        return config.hasPath(key) ? config.getString(key) : defaultValue;
    }

    /**
     * A missing key gives an immutable empty list, which means the file browser has no folder
     * limit.
     */
    private static List<String> getStringList(String key) {
        return config.hasPath(key) ? config.getStringList(key) : List.of();
    }

    /**
     * A present value that is not a boolean throws ConfigException, failing the loading of this
     * class.
     */
    private static boolean getBoolean(String key, boolean defaultValue) {
        return config.hasPath(key) ? config.getBoolean(key) : defaultValue;
    }

    /**
     * Resolves against the working directory and drops "." and ".." parts, e.g. "./data" run from
     * /srv gives /srv/data.
     */
    private static String absolute(String path) {
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }
}
