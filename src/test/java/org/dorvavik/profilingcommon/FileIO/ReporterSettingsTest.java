/*
 * Checks the volume settings kept in user preferences: their defaults when the node is empty, the
 * refusal of zero and negative values, the persistence of a value into a second JVM, and the reset
 * done by initializeDefaults. A second test round-trips the generic preference accessors.
 */
package org.dorvavik.profilingcommon.FileIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.prefs.Preferences;

import org.dorvavik.core.DorvavikPreferences;
import org.junit.Test;

public class ReporterSettingsTest {

    /**
     * Run in a second JVM by the test: prints the reports volume that it reads from preferences.
     */
    public static void main(String[] args) {
        // This uses print, not println, so the parent can compare the output with "3" exactly.
        System.out.print(ReadWriteManager.getVolumeOfCachedReports());
    }

    @Test
    public void volumesHaveDefaultsRefuseNonPositiveValuesAndLastToTheNextRun() throws Exception {
        // Clearing the node that DorvavikPreferences writes to makes every getter fall back to its
        // default: 10 reports, 100 sessions and 10 attached files.
        Preferences.userNodeForPackage(DorvavikPreferences.class).clear();
        assertEquals(10, ReadWriteManager.getVolumeOfCachedReports());
        assertEquals(100, ReadWriteManager.getVolumeOfCachedSessions());
        assertEquals(10, ReadWriteManager.getVolumeOfAttachedFiles());

        // The setters return false for 0 and -1 and keep the previous value, which is why sessions
        // stay at 100.
        assertTrue(ReadWriteManager.setVolumeOfCachedReports(3));
        assertFalse(ReadWriteManager.setVolumeOfCachedReports(0));
        assertFalse(ReadWriteManager.setVolumeOfCachedSessions(-1));
        assertFalse(ReadWriteManager.setVolumeOfAttachedFiles(0));
        assertTrue(ReadWriteManager.setVolumeOfAttachedFiles(4));
        assertEquals(3, ReadWriteManager.getVolumeOfCachedReports());
        assertEquals(100, ReadWriteManager.getVolumeOfCachedSessions());
        assertEquals(4, ReadWriteManager.getVolumeOfAttachedFiles());

        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child JVM gets the same preferences root and class path and runs main above. When it
        // reads 3, that shows the setter flushed the value to the backing store.
        Process child = new ProcessBuilder(java, "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), ReporterSettingsTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals("3", new String(child.getInputStream().readAllBytes()));
        assertEquals(0, child.waitFor());

        // initializeDefaults writes the defaults back over the values set above.
        ReadWriteManager.initializeDefaults();
        assertEquals(10, ReadWriteManager.getVolumeOfCachedReports());
        assertEquals(10, ReadWriteManager.getVolumeOfAttachedFiles());
    }

    @Test
    public void genericSettingsRoundTrip() {
        ReadWriteManager.setStringInPreferences(ReadWriteManager.REPORTER_NAME, "Ada");
        ReadWriteManager.setBooleanInPreferences("flag", true);
        ReadWriteManager.setIntegerInPreferences("count", 7);
        ReadWriteManager.setByteArrayInPreferences("bytes", new byte[]{1, 2, 3});

        assertEquals("Ada", ReadWriteManager.getStringFromPreferences(ReadWriteManager.REPORTER_NAME, "none"));
        assertTrue(ReadWriteManager.getBooleanFromPreferences("flag", false));
        assertEquals(7, ReadWriteManager.getIntegerFromPreferences("count", 0));
        assertArrayEquals(new byte[]{1, 2, 3}, ReadWriteManager.getByteArrayFromPreferences("bytes", null));
        // A key that was never set returns the default passed in.
        assertEquals("none", ReadWriteManager.getStringFromPreferences("unset key", "none"));
    }
}
