/*
 * Checks that the toolchain version read from the bundled resource matches the version the build
 * passes in, both on a plain read and after a reload.
 */
package org.dorvavik.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ToolConfigurationTest {

    @Test
    public void versionIsThePomsVersion() {
        // The build must set this property; without it assertNotNull fails before any version is
        // compared.
        String pomVersion = System.getProperty("expected.toolchain.version");
        assertNotNull(pomVersion);
        assertEquals(pomVersion, ToolConfiguration.getInstance().getToolchainVersion(false));
        assertEquals(pomVersion, ToolConfiguration.getInstance().getToolchainVersion(true));
    }
}
