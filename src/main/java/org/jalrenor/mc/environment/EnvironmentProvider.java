package org.jalrenor.mc.environment;

import java.nio.file.Path;

/**
 * The server's environment; its home folder is the setting mc.home.
 */
public class EnvironmentProvider {

    private static final EnvironmentProvider INSTANCE = new EnvironmentProvider();

    public static EnvironmentProvider getInstance() {
        return INSTANCE;
    }

    public JfmcFileSystem getJfmcFileSystem() {
        // Reads mc.home on every call, with mc-home as the default. A relative path resolves
        // against the working directory.
        return new JfmcFileSystem(Path.of(System.getProperty("mc.home", "mc-home")).toAbsolutePath());
    }
}
