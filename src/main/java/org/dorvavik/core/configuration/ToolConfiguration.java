/*
 * Holds the configuration of this toolchain. The version comes from toolchain.properties beside
 * this class, into which the build writes the pom's version; it is read once and kept.
 */
package org.dorvavik.core.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolConfiguration {

    private static final ToolConfiguration INSTANCE = new ToolConfiguration();

    private String toolchainVersion;

    private ToolConfiguration() {
    }

    /**
     * Returns the one shared instance.
     *
     * @return The shared ToolConfiguration.
     */
    public static ToolConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the version of this toolchain as the build declares it.
     *
     * @param reload <CODE>true</CODE> reads the resource again instead of
     * using the kept value.
     * @return The version; if reading the resource fails, the value kept
     * before (<CODE>null</CODE> on the first read).
     */
    public synchronized String getToolchainVersion(boolean reload) {
        if (toolchainVersion == null || reload) {
            try (InputStream in = ToolConfiguration.class.getResourceAsStream("toolchain.properties")) {
                Properties properties = new Properties();
                properties.load(in);
                toolchainVersion = properties.getProperty("version");
            } catch (IOException ex) {
                Logger.getLogger(ToolConfiguration.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return toolchainVersion;
    }
}
